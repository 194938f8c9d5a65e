// Stand-in for the platform's kd.bos.entity.MainEntityType (the type of a main business entity).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.EntityMeta;

import java.util.LinkedHashMap;
import java.util.Map;

/** The header type of an entity of the stand-in metadata. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(EntityMeta meta) {
        super(meta);
    }

    /** All fields of the header and its entries, by name (a new, mutable map; header fields win on equal names). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        addAll(this, all);
        return all;
    }

    private static void addAll(DynamicObjectType t, Map<String, IDataEntityProperty> all) {
        for (DynamicProperty p : t.props().values()) {
            if (!all.containsKey(p.getName())) {
                all.put(p.getName(), p);
            }
        }
        for (EntityMeta e : t.getMeta().entries.values()) {
            addAll(new DynamicObjectType(e), all);
        }
    }
}
