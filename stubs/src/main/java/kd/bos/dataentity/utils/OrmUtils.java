// Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils (entity types of the annotated ORM classes).
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {
    private static final Map<Class<?>, OrmEntityType> TYPES = new ConcurrentHashMap<>();

    /** The type built from the class's @DataEntityTypeAttribute and its getters' @SimplePropertyAttribute (cached). */
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        OrmEntityType t = TYPES.get(cls);
        if (t == null) {
            t = new OrmEntityType(cls);
            TYPES.put(cls, t);
        }
        return t;
    }
}
