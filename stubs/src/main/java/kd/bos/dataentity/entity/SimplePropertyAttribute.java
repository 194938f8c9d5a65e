// Stand-in for the platform's kd.bos.dataentity.entity.SimplePropertyAttribute (maps an ORM entity getter to a table column).
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {
    /** The column name. */
    String alias() default "";

    /** A java.sql.Types constant. */
    int dbType() default java.sql.Types.VARCHAR;

    boolean isPrimaryKey() default false;
}
