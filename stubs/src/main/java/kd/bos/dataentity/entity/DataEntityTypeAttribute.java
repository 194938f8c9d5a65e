// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityTypeAttribute (marks an ORM entity class and names its table).
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntityTypeAttribute {
    String tableName();

    String dbRouteKey();
}
