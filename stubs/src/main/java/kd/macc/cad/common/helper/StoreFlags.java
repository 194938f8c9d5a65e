// Part of the stand-in for the sibling module's kd.macc.cad.common.helper package: reads an optional flag field of a
// store entity (false when the metadata does not declare the field).
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

final class StoreFlags {
    private StoreFlags() {
    }

    /** The boolean field of the first row of entity where keyField = key; false if absent. */
    static boolean flag(String entity, String field, String keyField, Object key) {
        MainEntityType type = type(entity);
        if (type == null || type.findProperty(field) == null || key == null) {
            return false;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, field,
                new QFilter[] {new QFilter(keyField, "=", key)});
        return row != null && row.getBoolean(field);
    }

    /** The entity's type, or null when the store has no metadata for it. */
    static MainEntityType type(String entity) {
        try {
            return EntityMetadataCache.getDataEntityType(entity);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
