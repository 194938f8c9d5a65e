// Stand-in internals (no platform counterpart): metadata of one entity level (header, entry or sub-entry); see MetaReader.
package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.Map;

/** One level of an entity: the header (parent == null), an entry or a sub-entry. */
public final class EntityMeta {
    /** Entity key at header level, entry name at entry levels. */
    public final String key;
    public final String table;
    public final EntityMeta parent;
    /** Lower-case field name -> field. */
    public final Map<String, FieldMeta> fields = new LinkedHashMap<>();
    /** Lower-case entry name -> entry level. */
    public final Map<String, EntityMeta> entries = new LinkedHashMap<>();
    private Map<String, FieldMeta> byColumn;

    EntityMeta(String key, String table, EntityMeta parent) {
        this.key = key;
        this.table = table;
        this.parent = parent;
    }

    /** An untyped level (rows of query results, unknown reference targets). */
    public static EntityMeta dynamic(String key) {
        EntityMeta m = new EntityMeta(key, null, null);
        m.addField("id", "long", null);
        return m;
    }

    void addField(String name, String spec, String column) {
        FieldMeta f = new FieldMeta(name, spec, column, this);
        fields.put(name.toLowerCase(), f);
        byColumn = null;
    }

    public EntityMeta root() {
        EntityMeta m = this;
        while (m.parent != null) {
            m = m.parent;
        }
        return m;
    }

    public int depth() {
        return parent == null ? 0 : parent.depth() + 1;
    }

    /** "" for the header, "entryentity", "entryentity.subentryentity". */
    public String path() {
        if (parent == null) {
            return "";
        }
        String p = parent.path();
        return p.isEmpty() ? key : p + "." + key;
    }

    public String pkColumn() {
        int d = depth();
        return d == 0 ? "fid" : d == 1 ? "fentryid" : "fdetailid";
    }

    public String parentColumn() {
        return parent == null ? null : parent.pkColumn();
    }

    public FieldMeta field(String name) {
        return name == null ? null : fields.get(name.toLowerCase());
    }

    public EntityMeta entry(String name) {
        return name == null ? null : entries.get(name.toLowerCase());
    }

    public FieldMeta fieldByColumn(String column) {
        Map<String, FieldMeta> m = byColumn;
        if (m == null) {
            m = new LinkedHashMap<>();
            for (FieldMeta f : fields.values()) {
                m.put(f.column.toLowerCase(), f);
            }
            byColumn = m;
        }
        if (column == null) {
            return null;
        }
        String c = column.trim().toLowerCase();
        if (c.equals(pkColumn())) {
            return field("id");
        }
        return m.get(c);
    }

    @Override
    public String toString() {
        return parent == null ? key : root().key + "." + path();
    }
}
