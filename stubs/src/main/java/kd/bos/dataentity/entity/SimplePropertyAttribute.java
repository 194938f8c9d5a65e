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
    String alias();

    /** A java.sql.Types constant. */
    int dbType();

    boolean isPrimaryKey() default false;
}
