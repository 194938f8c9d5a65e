// Stand-in internals (no platform counterpart): reads the entity metadata JSON of the in-memory business-data store.
package kd.bos.stub;

/*
 * ENTITY METADATA FORMAT (one file per entity, classpath folder "metadata/", file name = entity key + ".json";
 * aca_* files in src/main/resources/metadata, all others in stubs/src/main/resources/metadata):
 *
 *   {
 *     "key": "aca_matalloc",                      // entity key (optional: the file name is used otherwise)
 *     "table": "t_sca_matalloc",                  // header table, primary key column "fid"
 *     "fields": {                                 // field name -> type
 *       "billno": "string", "useqty": "decimal", "bizdate": "date", "isreturnitem": "boolean",
 *       "seq": "int", "sourcebillid": "long",
 *       "material": "ref:bd_material",            // reference: holds the target's id (Long)
 *       "sourcebillentry": "long|fsourcebillentryid"   // "|column" overrides the column name
 *     },
 *     "entries": {                                // entry name -> entry (same shape, may nest "entries")
 *       "entryentity": { "table": "t_sca_matallocentry", "fields": { ... },
 *                        "entries": { "subentryentity": { "table": "t_sca_matallocsubentry", "fields": {...} } } }
 *     }
 *   }
 * A file {"key": "sca_matalloc", "sameAs": "aca_matalloc"} makes a second key for the same entity (same rows).
 * Types: string (also *_tag large text), long, int, decimal (BigDecimal), date (java.util.Date), boolean,
 *   ref:<entity key> (value = id of the target; a bare "ref" has no known target).
 * Implicit: every level has "id" (long); entry levels also "seq" (int) unless declared. New rows hold 0, 0L,
 *   BigDecimal.ZERO, false, "" (a reference: 0L = none; a date: null).
 * Column names: "f" + field name lower-cased; a reference: "f" + field + "id"; id columns: header "fid",
 *   entry "fentryid" (parent link "fid"), sub-entry "fdetailid" (parent link "fentryid").
 * Field names are matched case-insensitively.
 *
 * PUBLIC API of kd.bos.stub (for the SQL / ORM stand-ins):
 *   MetaReader.get(entityKey) -> EntityMeta or null;  MetaReader.byTable(table) -> EntityMeta of that level
 *     (header, entry or sub-entry) or null.
 *   EntityMeta: key (entity key at header level, entry name at entry levels), table, parent (null at header),
 *     root(), path() ("" / "entryentity" / "entryentity.subentryentity"), pkColumn(), parentColumn(),
 *     field(name), fieldByColumn(column), entry(name), fields, entries (LinkedHashMaps, lower-case keys).
 *   FieldMeta: name, type, ref, column, owner; coerce(value) -> value of the field's Java type; defaultValue().
 *   Store.entity(key) -> live Map<Long id, DynamicObject bill>;  Store.rows(EntityMeta level) -> live rows of a
 *     level over all bills;  Store.put(bill) (assigns missing ids);  Store.remove(key, id);
 *     Store.newId();  Store.clear().
 *   DynamicObject: new DynamicObject(EntityMeta level); getMeta(); getParent() (owning row of an entry row);
 *     get/set by field name (values coerced to the field type; references hold the id); getPkValue().
 *   DynamicObjectCollection: addNew() creates a row of the entry level, linked to its parent row.
 *   Query.run(algoKey, entity, select, QFilter[], orderBy, top) -> Result (names, types, rows, bill ids;
 *     toDataSet(algoKey), toCollection()): the query behind QueryServiceHelper (usable for OrmInput / ORM);
 *     Query.bills(entity, QFilter[]) -> stored bills passing the filters.
 *   DataLoader.load(classpathDir) / DataLoader.clear().
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/** Loads and caches the entity metadata files of the classpath folder "metadata/". */
public final class MetaReader {
    private static Map<String, EntityMeta> byKey;
    private static Map<String, EntityMeta> byTable;
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();

    private MetaReader() {
    }

    public static EntityMeta get(String entityKey) {
        return entityKey == null ? null : index().get(entityKey.toLowerCase());
    }

    public static EntityMeta byTable(String table) {
        index();
        return table == null ? null : byTable.get(table.trim().toLowerCase());
    }

    private static synchronized Map<String, EntityMeta> index() {
        if (byKey != null) {
            return byKey;
        }
        Map<String, EntityMeta> keys = new LinkedHashMap<>();
        Map<String, EntityMeta> tables = new LinkedHashMap<>();
        try {
            // the start and the tests run on class folders (target/classes)
            Enumeration<URL> dirs = Thread.currentThread().getContextClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                for (File f : new File(dirs.nextElement().toURI()).listFiles()) {
                    if (f.getName().endsWith(".json")) {
                        try (InputStream in = new java.io.FileInputStream(f)) {
                            add(keys, tables, f.getName(), read(in));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read entity metadata: " + e, e);
        }
        for (Map.Entry<String, String> a : ALIASES.entrySet()) {
            keys.put(a.getKey(), keys.get(a.getValue()));
        }
        byTable = tables;
        byKey = keys;
        return keys;
    }

    static String read(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void add(Map<String, EntityMeta> keys, Map<String, EntityMeta> tables, String fileName, String text) {
        JSONObject o = JSON.parseObject(text, Feature.OrderedField);
        String key = o.getString("key");
        if (key == null) {
            key = fileName.substring(0, fileName.length() - 5);
        }
        if (o.getString("sameAs") != null) {
            ALIASES.put(key.toLowerCase(), o.getString("sameAs").toLowerCase());
            return;
        }
        EntityMeta m = build(key, o, null);
        keys.put(key.toLowerCase(), m);
        indexTables(m, tables);
    }

    private static void indexTables(EntityMeta m, Map<String, EntityMeta> tables) {
        if (m.table != null) {
            tables.put(m.table.toLowerCase(), m);
        }
        for (EntityMeta e : m.entries.values()) {
            indexTables(e, tables);
        }
    }

    private static EntityMeta build(String key, JSONObject o, EntityMeta parent) {
        EntityMeta m = new EntityMeta(key, o.getString("table"), parent);
        JSONObject fields = o.getJSONObject("fields");
        m.addField("id", "long", null);
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                String spec = String.valueOf(f.getValue());
                String column = null;
                int bar = spec.indexOf('|');
                if (bar >= 0) {
                    column = spec.substring(bar + 1).trim();
                    spec = spec.substring(0, bar).trim();
                }
                m.addField(f.getKey(), spec, column);
            }
        }
        if (parent != null && m.field("seq") == null) {
            m.addField("seq", "int", null);
        }
        JSONObject entries = o.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                EntityMeta sub = build(e.getKey(), (JSONObject) e.getValue(), m);
                m.entries.put(e.getKey().toLowerCase(), sub);
            }
        }
        return m;
    }
}
