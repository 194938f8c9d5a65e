// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType (the type of a business object).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.stub.EntityMeta;
import kd.bos.stub.FieldMeta;

import java.util.LinkedHashMap;
import java.util.Map;

/** The type of one level (header or entry) of an entity of the stand-in metadata. */
public class DynamicObjectType implements IDataEntityType {
    private final EntityMeta meta;
    private Map<String, DynamicProperty> props;

    public DynamicObjectType(EntityMeta meta) {
        this.meta = meta;
    }

    public EntityMeta getMeta() {
        return meta;
    }

    public String getName() {
        return meta.key;
    }

    /** The properties of this level, keyed by lower-case name. */
    public synchronized Map<String, DynamicProperty> props() {
        if (props == null) {
            Map<String, DynamicProperty> m = new LinkedHashMap<>();
            for (FieldMeta f : meta.fields.values()) {
                DynamicProperty p;
                if (f.isRef() && "parent".equalsIgnoreCase(f.name) && meta.root().key.equalsIgnoreCase(f.ref)) {
                    p = new ParentBasedataProp(f, this);
                } else if (f.isRef()) {
                    p = new DynamicProperty(f, this);
                } else {
                    p = new DynamicSimpleProperty(f, this);
                }
                m.put(f.name.toLowerCase(), p);
            }
            props = m;
        }
        return props;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(props().values());
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : props().get(name.toLowerCase());
    }

    /** Lookup of a property, also of a dotted path into entries ("entryentity.qty"); null when absent. */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntityMeta e = meta.entry(name.substring(0, dot));
            return e == null ? null : new DynamicObjectType(e).findProperty(name.substring(dot + 1));
        }
        return getProperty(name);
    }

    @Override
    public String toString() {
        return meta.key;
    }
}
