// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject (a business object: header row or entry row).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.EntityMeta;
import kd.bos.stub.FieldMeta;
import kd.bos.stub.MetaReader;
import kd.bos.stub.Store;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of the in-memory store: values by field name (case-insensitive). A reference field holds the target's id;
 * get/getDynamicObject give the target object from the store. Names may be dotted paths through references and
 * entries ("costaccount.id", "material.group.id", "entryentity.qty" = first entry row). New objects hold typed
 * defaults (0, 0L, BigDecimal.ZERO, false, "", empty entry collections). Rows of query results are untyped.
 */
public class DynamicObject {
    private final EntityMeta meta;
    private final Map<String, Object> values = new LinkedHashMap<>();
    DynamicObject parent;

    public DynamicObject(EntityMeta meta) {
        this.meta = meta;
        for (FieldMeta f : meta.fields.values()) {
            values.put(f.name.toLowerCase(), f.defaultValue());
        }
        for (EntityMeta e : meta.entries.values()) {
            values.put(e.key.toLowerCase(), new DynamicObjectCollection(e, this));
        }
    }

    public EntityMeta getMeta() {
        return meta;
    }

    /** The row that owns this entry row (null for a header). */
    public Object getParent() {
        return parent;
    }

    public DynamicObjectType getDataEntityType() {
        if (meta.parent == null && MetaReader.get(meta.key) == meta) {
            return EntityMetadataCache.getDataEntityType(meta.key);
        }
        return new DynamicObjectType(meta);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return name != null && (meta.field(name) != null || meta.entry(name) != null
                || values.containsKey(name.toLowerCase()));
    }

    /**
     * An unknown name gives null here, unlike the platform, which throws for a property its type
     * does not define.
     */
    public Object get(String name) {
        return path(name, true, true);
    }

    public void set(int ordinal, Object value) {
        FieldMeta f = ordinal(ordinal);
        if (f != null) {
            set(f.name, value);
        }
    }

    private FieldMeta ordinal(int i) {
        int n = 0;
        for (FieldMeta f : meta.fields.values()) {
            if (n++ == i) {
                return f;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        String lc = name.toLowerCase();
        FieldMeta f = meta.field(lc);
        if (f == null && lc.endsWith("_id")) {
            FieldMeta base = meta.field(lc.substring(0, lc.length() - 3));
            if (base != null && base.isRef()) {
                f = base;
            }
        }
        if (f != null) {
            values.put(f.name.toLowerCase(), f.coerce(value));
            return;
        }
        EntityMeta e = meta.entry(lc);
        if (e != null) {
            DynamicObjectCollection c = new DynamicObjectCollection(e, this);
            if (value instanceof Collection) {
                for (Object o : (Collection<?>) value) {
                    c.add((DynamicObject) o);
                }
            }
            values.put(lc, c);
            return;
        }
        // An unknown name is stored as a new value here, unlike the platform, which throws for a
        // property its type does not define.
        values.put(lc, value);
    }

    public String getString(String name) {
        Object v = path(name, false, true);
        return v == null ? null : (String) FieldMeta.coerce("string", v);
    }

    public long getLong(String name) {
        Object v = path(name, false, true);
        Object l = v == null ? null : FieldMeta.coerce("long", v);
        return l instanceof Long ? (Long) l : 0L;
    }

    public int getInt(String name) {
        Object v = path(name, false, true);
        Object i = v == null ? null : FieldMeta.coerce("int", v);
        return i instanceof Integer ? (Integer) i : 0;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = path(name, false, true);
        Object d = v == null ? null : FieldMeta.coerce("decimal", v);
        return d instanceof BigDecimal ? (BigDecimal) d : null;
    }

    public boolean getBoolean(String name) {
        Object v = path(name, false, true);
        return v != null && Boolean.TRUE.equals(FieldMeta.coerce("boolean", v));
    }

    public Date getDate(String name) {
        Object v = path(name, false, true);
        Object d = v == null ? null : FieldMeta.coerce("date", v);
        return d instanceof Date ? (Date) d : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = path(name, true, true);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = path(name, true, true);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        // A name that holds no collection gets a new empty one here (kept on the row when the name
        // has no dot), unlike the platform, which throws for an unknown property.
        DynamicObjectCollection c = new DynamicObjectCollection(EntityMeta.dynamic(name), this);
        if (name.indexOf('.') < 0) {
            values.put(name.toLowerCase(), c);
        }
        return c;
    }

    /**
     * Value of a name or dotted path. objects: a reference at the end gives the target object (else its id).
     * stubs: a reference whose target is not in the store gives an object holding only the id (else null).
     */
    public Object path(String name, boolean objects, boolean stubs) {
        String lc = name.trim().toLowerCase();
        if (values.containsKey(lc)) {
            Object v = values.get(lc);
            FieldMeta f = meta.field(lc);
            if ("masterid".equals(lc) && (v == null || Long.valueOf(0L).equals(v))) {
                return getPkValue();
            }
            return objects && f != null && f.isRef() ? target(f, v, stubs) : v;
        }
        int dot = lc.indexOf('.');
        if (dot < 0) {
            if (lc.endsWith("_id")) {
                FieldMeta base = meta.field(lc.substring(0, lc.length() - 3));
                if (base != null && base.isRef()) {
                    return values.get(base.name.toLowerCase());
                }
            }
            return "masterid".equals(lc) ? getPkValue() : null;
        }
        String head = lc.substring(0, dot);
        String rest = lc.substring(dot + 1);
        Object v = values.get(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            return c.isEmpty() ? null : c.get(0).path(rest, objects, stubs);
        }
        FieldMeta f = meta.field(head);
        if (f != null && f.isRef()) {
            if ("id".equals(rest)) {
                return v;
            }
            v = target(f, v, stubs);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).path(rest, objects, stubs) : null;
    }

    private static DynamicObject target(FieldMeta f, Object id, boolean stubs) {
        if (id instanceof DynamicObject) {
            return (DynamicObject) id;
        }
        if (id == null || Long.valueOf(0L).equals(id) || "".equals(id)) {
            return null;
        }
        DynamicObject t = f.ref == null ? null : Store.entity(f.ref).get(id);
        if (t == null && stubs) {
            EntityMeta tm = f.ref == null ? null : MetaReader.get(f.ref);
            t = new DynamicObject(tm == null ? EntityMeta.dynamic(f.ref == null ? f.name : f.ref) : tm);
            t.values.put("id", id);
        }
        return t;
    }

    /** A deep copy (entry rows copied too). */
    public DynamicObject copyDeep() {
        DynamicObject c = new DynamicObject(meta);
        c.parent = parent;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getMeta(), c);
                for (DynamicObject row : src) {
                    dst.add(row.copyDeep());
                }
                v = dst;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }
}
