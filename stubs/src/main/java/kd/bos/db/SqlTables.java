// Stand-in internals (no platform counterpart): the SQL interpreter behind kd.bos.db.DB and the ORM data managers.
// A table name resolves through the entity metadata (MetaReader.byTable) to one level of an entity of the in-memory
// store: a header table ("fid" = id), an entry table ("fentryid" = id, "fid" = header id) or a sub-entry table
// ("fdetailid" = id, "fentryid" = entry id); the other columns are the fields' columns (FieldMeta.column, "fseq" =
// seq). A table without metadata (T_IM_INVDBPARAM) has no rows.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityMeta;
import kd.bos.stub.FieldMeta;
import kd.bos.stub.MetaReader;
import kd.bos.stub.Store;

public final class SqlTables {
    /** Held by every statement and ORM read/write. */
    public static final Object LOCK = new Object();
    private static final Logger LOG = Logger.getLogger(SqlTables.class.getName());
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:('[^']*')|(\\d+)|([A-Za-z_][A-Za-z0-9_]*)|(\\S))");
    private static final Map<String, Stmt> PARSED = new ConcurrentHashMap<>();
    private static final Set<String> WARNED = Collections.synchronizedSet(new HashSet<String>());
    /** Headers created only to hold entry rows inserted by SQL before their bill was saved. */
    private static final Set<DynamicObject> PLACEHOLDERS = Collections.newSetFromMap(new WeakHashMap<DynamicObject, Boolean>());

    private SqlTables() {
    }

    /** A row of a table, by column (case-insensitive). */
    public interface Row {
        Object get(String column);

        void set(String column, Object value);
    }

    /** A table: its live rows, insert (column -> value) and delete. */
    public interface Table {
        List<Row> rows();

        Row insert(Map<String, Object> values);

        void delete(Row row);
    }

    /** The table of that name: an entity level of the store, or null for a table without metadata. */
    public static Table table(String name) {
        EntityMeta m = MetaReader.byTable(name);
        return m != null ? new MetaTable(m) : null;
    }

    /**
     * To be called by the store before a saved bill replaces the stored one: if the stored one is a header that SQL
     * created only to hold entry rows inserted before the bill was saved (a database keeps such rows and joins them
     * once the header is inserted), those rows move into the saved bill.
     */
    public static void keepSqlRows(DynamicObject stored, DynamicObject saved) {
        synchronized (PLACEHOLDERS) {
            if (stored == null || stored == saved || !PLACEHOLDERS.remove(stored)) {
                return;
            }
        }
        for (EntityMeta e : stored.getMeta().entries.values()) {
            List<DynamicObject> target = saved.getDynamicObjectCollection(e.key);
            for (DynamicObject row : stored.getDynamicObjectCollection(e.key)) {
                target.add(row);
            }
        }
    }

    /** Runs one statement with one parameter row; for SELECT gives the result rows (else one empty array per row touched). */
    public static List<Object[]> run(String sql, Object[] params) {
        synchronized (LOCK) {
            Stmt st = parse(sql);
            Table t = table(st.table);
            return t == null ? new ArrayList<Object[]>() : st.run(t, params, null);
        }
    }

    /** Runs one statement once per parameter row, giving the number of rows touched by each. */
    public static int[] runBatch(String sql, List<Object[]> params) {
        synchronized (LOCK) {
            Stmt st = parse(sql);
            Table t = table(st.table);
            int[] counts = new int[params.size()];
            Map<String, List<Row>> index = new HashMap<>();
            for (int i = 0; i < counts.length; i++) {
                counts[i] = st.run(t, params.get(i), index).size();
            }
            return counts;
        }
    }

    /** The result column names of a SELECT (as written: alias or column). */
    public static List<String> columnNames(String sql) {
        return parse(sql).aliases;
    }

    private static Stmt parse(String sql) {
        Stmt st = PARSED.get(sql);
        if (st == null) {
            st = new Stmt(sql);
            PARSED.put(sql, st);
        }
        return st;
    }

    private static void warn(String what) {
        if (WARNED.add(what)) {
            LOG.warning(what);
        }
    }

    /** One level (header, entry, sub-entry) of an entity of the store. */
    private static final class MetaTable implements Table {
        final EntityMeta level;
        Map<Object, DynamicObject> parents;

        MetaTable(EntityMeta level) {
            this.level = level;
        }

        @Override
        public List<Row> rows() {
            List<Row> out = new ArrayList<>();
            for (DynamicObject o : Store.rows(level)) {
                out.add(new MetaRow(this, o));
            }
            return out;
        }

        @Override
        public Row insert(Map<String, Object> values) {
            DynamicObject o;
            if (level.parent == null) {
                o = new DynamicObject(level);
            } else {
                Object pid = FieldMeta.coerce("long", values.get(level.parentColumn()));
                DynamicObject p = parent(pid);
                if (p == null) {
                    if (level.parent.parent != null || pid == null) {
                        warn("SQL insert into " + level.table + ": no parent row " + pid + "; row dropped");
                        return null;
                    }
                    p = new DynamicObject(level.parent);
                    p.set("id", pid);
                    Store.put(p);
                    synchronized (PLACEHOLDERS) {
                        PLACEHOLDERS.add(p);
                    }
                }
                o = p.getDynamicObjectCollection(level.key).addNew();
            }
            MetaRow r = new MetaRow(this, o);
            for (Map.Entry<String, Object> e : values.entrySet()) {
                r.set(e.getKey(), e.getValue());
            }
            if (level.parent == null) {
                if (o.getPkValue() instanceof Long) {
                    keepSqlRows(Store.entity(level.key).get(o.getPkValue()), o);
                }
                Store.put(o);
            } else if (o.getLong("id") == 0L) {
                o.set("id", Store.newId());
            } else {
                Store.seen(o.getLong("id"));
            }
            return r;
        }

        private DynamicObject parent(Object pid) {
            if (!(pid instanceof Long)) {
                return null;
            }
            if (level.parent.parent == null) {
                return Store.entity(level.parent.key).get(pid);
            }
            if (parents == null) {
                parents = new HashMap<>();
                for (DynamicObject p : Store.rows(level.parent)) {
                    parents.put(p.getPkValue(), p);
                }
            }
            return parents.get(pid);
        }

        @Override
        public void delete(Row row) {
            DynamicObject o = ((MetaRow) row).obj;
            if (level.parent == null) {
                Store.remove(level.key, o.getPkValue());
            } else if (o.getParent() != null) {
                List<DynamicObject> siblings = ((DynamicObject) o.getParent()).getDynamicObjectCollection(level.key);
                for (int i = 0; i < siblings.size(); i++) {
                    if (siblings.get(i) == o) {
                        siblings.remove(i);
                        break;
                    }
                }
            }
        }
    }

    private static final class MetaRow implements Row {
        final MetaTable table;
        final DynamicObject obj;

        MetaRow(MetaTable table, DynamicObject obj) {
            this.table = table;
            this.obj = obj;
        }

        @Override
        public Object get(String column) {
            String c = column.toLowerCase(Locale.ROOT);
            EntityMeta level = table.level;
            if (level.parent != null && c.equals(level.parentColumn()) && !c.equals(level.pkColumn())) {
                return obj.getParent() == null ? null : ((DynamicObject) obj.getParent()).getPkValue();
            }
            FieldMeta f = level.fieldByColumn(c);
            if (f == null) {
                warn("SQL: no column " + column + " in " + level.table + " (" + level + ")");
                return null;
            }
            return obj.path(f.name, false, false);
        }

        @Override
        public void set(String column, Object value) {
            String c = column.toLowerCase(Locale.ROOT);
            EntityMeta level = table.level;
            if (level.parent != null && c.equals(level.parentColumn())) {
                return;
            }
            FieldMeta f = level.fieldByColumn(c);
            if (f == null) {
                warn("SQL: no column " + column + " in " + level.table + " (" + level + "); value not kept");
                return;
            }
            obj.set(f.name, value);
        }
    }

    /** A positional ? parameter. */
    private static final class Param {
        final int index;

        Param(int index) {
            this.index = index;
        }
    }

    /** One parsed statement. */
    private static final class Stmt {
        final String sql;
        final List<String> toks = new ArrayList<>();
        int pos;
        int paramCount;
        String kind;
        String table;
        boolean count;
        final List<String> cols = new ArrayList<>();
        final List<String> aliases = new ArrayList<>();
        final List<Object> vals = new ArrayList<>();
        final List<String> condCols = new ArrayList<>();
        final List<List<Object>> condVals = new ArrayList<>();

        Stmt(String sql) {
            this.sql = sql;
            Matcher m = TOKEN.matcher(sql);
            while (m.find() && m.group().trim().length() > 0) {
                toks.add(m.group().trim());
            }
            kind = next().toLowerCase(Locale.ROOT);
            if ("insert".equals(kind)) {
                expect("into");
                table = next();
                expect("(");
                do {
                    cols.add(next().toLowerCase(Locale.ROOT));
                } while (",".equals(next()));
                expect("values");
                expect("(");
                do {
                    vals.add(value());
                } while (",".equals(next()));
            } else if ("update".equals(kind)) {
                table = next();
                expect("set");
                do {
                    cols.add(next().toLowerCase(Locale.ROOT));
                    expect("=");
                    vals.add(value());
                } while (pos < toks.size() && ",".equals(peek()) && next() != null);
                where();
            } else if ("delete".equals(kind)) {
                expect("from");
                table = next();
                where();
            } else if ("select".equals(kind)) {
                do {
                    String c = next();
                    if ("count".equalsIgnoreCase(c)) {
                        expect("(");
                        next();
                        expect(")");
                        count = true;
                    }
                    String alias = c;
                    if (!",".equals(peek()) && !"from".equalsIgnoreCase(peek())) {
                        alias = next();
                    }
                    cols.add(c.toLowerCase(Locale.ROOT));
                    aliases.add(alias);
                } while (",".equals(next()));
                table = next();
                where();
            } else {
                throw new IllegalArgumentException("unsupported SQL: " + sql);
            }
        }

        private String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        private String next() {
            if (pos >= toks.size()) {
                throw new IllegalArgumentException("unexpected end of SQL: " + sql);
            }
            return toks.get(pos++);
        }

        private void expect(String t) {
            String n = next();
            if (!t.equalsIgnoreCase(n)) {
                throw new IllegalArgumentException("expected '" + t + "' but found '" + n + "' in SQL: " + sql);
            }
        }

        private Object value() {
            String t = next();
            if ("?".equals(t)) {
                return new Param(paramCount++);
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1);
            }
            return Long.valueOf(t);
        }

        /** One term: column = value, or column in (values). */
        private void where() {
            expect("where");
            condCols.add(next().toLowerCase(Locale.ROOT));
            List<Object> vs = new ArrayList<>();
            if ("in".equalsIgnoreCase(next())) {
                expect("(");
                do {
                    vs.add(value());
                } while (",".equals(next()));
            } else {
                vs.add(value());
            }
            condVals.add(vs);
        }

        private Object bind(Object v, Object[] params) {
            if (!(v instanceof Param)) {
                return v;
            }
            Object p = params[((Param) v).index];
            return p instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) p).getValue() : p;
        }

        /** Runs with one parameter row; gives the touched rows (for SELECT the result rows). */
        List<Object[]> run(Table t, Object[] params, Map<String, List<Row>> index) {
            List<Object[]> out = new ArrayList<>();
            if ("insert".equals(kind)) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < cols.size(); i++) {
                    row.put(cols.get(i), bind(vals.get(i), params));
                }
                t.insert(row);
                out.add(new Object[0]);
                return out;
            }
            List<Row> hits = match(t, params, index);
            if ("update".equals(kind)) {
                for (Row r : hits) {
                    for (int i = 0; i < cols.size(); i++) {
                        r.set(cols.get(i), bind(vals.get(i), params));
                    }
                    out.add(new Object[0]);
                }
            } else if ("delete".equals(kind)) {
                for (Row r : hits) {
                    if (index != null && !index.isEmpty()) {
                        List<Row> l = index.get(key(r.get(condCols.get(0))));
                        if (l != null) {
                            l.remove(r);
                        }
                    }
                    t.delete(r);
                    out.add(new Object[0]);
                }
            } else if (count) {
                out.add(new Object[]{(long) hits.size()});
            } else {
                for (Row r : hits) {
                    Object[] o = new Object[cols.size()];
                    for (int i = 0; i < o.length; i++) {
                        o[i] = r.get(cols.get(i));
                    }
                    out.add(o);
                }
            }
            return out;
        }

        /** Rows meeting every term; a batch keeps an index on the first term's column. */
        private List<Row> match(Table t, Object[] params, Map<String, List<Row>> index) {
            List<Row> cand;
            List<Set<String>> wanted = new ArrayList<>();
            for (List<Object> vs : condVals) {
                Set<String> keys = new HashSet<>();
                for (Object v : vs) {
                    keys.add(key(bind(v, params)));
                }
                wanted.add(keys);
            }
            if (index != null && wanted.get(0).size() == 1) {
                if (index.isEmpty()) {
                    index.put("", Collections.<Row>emptyList());
                    for (Row r : t.rows()) {
                        String k = key(r.get(condCols.get(0)));
                        List<Row> l = index.get(k);
                        if (l == null) {
                            index.put(k, l = new ArrayList<>(1));
                        }
                        l.add(r);
                    }
                }
                List<Row> l = index.get(wanted.get(0).iterator().next());
                cand = l == null ? Collections.<Row>emptyList() : l;
            } else {
                cand = t.rows();
            }
            List<Row> hits = new ArrayList<>();
            for (Row r : cand) {
                boolean ok = true;
                for (int c = 0; ok && c < condCols.size(); c++) {
                    ok = wanted.get(c).contains(key(r.get(condCols.get(c))));
                }
                if (ok) {
                    hits.add(r);
                }
            }
            return hits;
        }
    }

    /** Comparison key: numbers by value, booleans as 1/0, the rest as text. */
    public static String key(Object v) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            v = ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "\u0000null";
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Number) {
            BigDecimal d = new BigDecimal(v.toString());
            return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        String s = v.toString();
        if (s.isEmpty() || !(Character.isDigit(s.charAt(0)) || s.charAt(0) == '-')) {
            return s;
        }
        try {
            return key(new BigDecimal(s));
        } catch (NumberFormatException e) {
            return s;
        }
    }
}
