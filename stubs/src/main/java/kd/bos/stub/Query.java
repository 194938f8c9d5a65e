// Stand-in internals (no platform counterpart): the query runner behind QueryServiceHelper, BusinessDataServiceHelper and OrmInput.
package kd.bos.stub;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a query on the store: flattens each bill along the entries that the select list and order-by name (one row
 * per deepest row; a bill without entry rows still gives one row, its entry columns null), follows dotted paths
 * through references, filters with QFilters (an entry the row is not flattened on matches when any of its rows
 * does), sorts, cuts to top, then evaluates the select items (plain paths directly, other expressions through the
 * algo engine's select). Column names: the alias, or the item text for an unaliased path.
 */
public final class Query {
    private static final Logger LOG = Logger.getLogger(Query.class.getName());
    private static final Set<String> WARNED = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end",
            "and", "or", "not", "in", "is", "null", "true", "false", "like", "as", "asc", "desc"));
    private static final Pattern TOKEN = Pattern.compile(
            "'(?:[^']|'')*'|\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?[lL]?|([A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)*)(\\s*\\()?");
    private static final Pattern AS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_]\\w*)$");
    private static final Pattern PATH = Pattern.compile("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*");

    /** The result: column names, their types and the rows; ids = the bill id of each row. */
    public static final class Result {
        public final String[] names;
        public final DataType[] types;
        public final List<Object[]> rows;
        public final List<Object> ids;

        Result(String[] names, DataType[] types, List<Object[]> rows, List<Object> ids) {
            this.names = names;
            this.types = types;
            this.rows = rows;
            this.ids = ids;
        }

        public DataSet toDataSet(String algoKey) {
            Field[] fs = new Field[names.length];
            for (int i = 0; i < fs.length; i++) {
                fs[i] = new Field(names[i], types[i]);
            }
            return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fs));
        }

        public DynamicObjectCollection toCollection() {
            DynamicObjectCollection c = new DynamicObjectCollection();
            for (Object[] r : rows) {
                DynamicObject o = new DynamicObject(EntityMeta.dynamic("row"));
                for (int i = 0; i < names.length; i++) {
                    o.set(names[i], r[i]);
                }
                c.add(o);
            }
            return c;
        }
    }

    private Query() {
    }

    public static EntityMeta meta(String entity) {
        EntityMeta m = MetaReader.get(entity);
        if (m == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return m;
    }

    /** Runs a select over an entity. orderBy may be null; top <= 0 means all rows. */
    public static Result run(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        EntityMeta root = meta(entity);
        List<String[]> items = new ArrayList<>();
        for (String s : split(select == null || select.trim().isEmpty() ? "id" : select)) {
            items.add(item(s));
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String s : split(orderBy)) {
                String[] p = s.trim().split("\\s+");
                order.add(new String[]{p[0], p.length > 1 ? p[1].toLowerCase() : "asc"});
            }
        }
        Set<String> used = new HashSet<>();
        for (String[] it : items) {
            for (String p : paths(it[0])) {
                addEntries(root, p, used);
            }
        }
        for (String[] o : order) {
            addEntries(root, o[0], used);
        }
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        for (Map<String, DynamicObject> c : flatten(root, used)) {
            if (accept(root, c, filters)) {
                ctxs.add(c);
            }
        }
        // plain items and order keys in Java
        int n = items.size();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            names[i] = items.get(i)[1];
        }
        for (Map<String, DynamicObject> c : ctxs) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) {
                if (isPath(items.get(i)[0])) {
                    r[i] = value(root, c, items.get(i)[0]);
                }
            }
            rows.add(r);
        }
        for (int i = 0; i < n; i++) {
            if (isPath(items.get(i)[0])) {
                types[i] = dataType(root, items.get(i)[0]);
            }
        }
        if (!order.isEmpty()) {
            final List<Object[]> keys = new ArrayList<>();
            for (int k = 0; k < ctxs.size(); k++) {
                Object[] key = new Object[order.size()];
                for (int j = 0; j < key.length; j++) {
                    String p = order.get(j)[0];
                    int alias = indexOf(names, p);
                    key[j] = type(root, p) == null && alias >= 0 ? rows.get(k)[alias] : value(root, ctxs.get(k), p);
                }
                keys.add(key);
            }
            Integer[] idx = new Integer[ctxs.size()];
            for (int k = 0; k < idx.length; k++) {
                idx[k] = k;
            }
            final List<String[]> ord = order;
            Arrays.sort(idx, (a, b) -> {
                for (int j = 0; j < ord.size(); j++) {
                    Object x = keys.get(a)[j];
                    Object y = keys.get(b)[j];
                    int cmp = x == null ? (y == null ? 0 : -1) : y == null ? 1 : QFilter.compare(x, y);
                    if (cmp != 0) {
                        return "desc".equals(ord.get(j)[1]) ? -cmp : cmp;
                    }
                }
                return 0;
            });
            List<Object[]> sortedRows = new ArrayList<>();
            List<Map<String, DynamicObject>> sortedCtx = new ArrayList<>();
            for (Integer k : idx) {
                sortedRows.add(rows.get(k));
                sortedCtx.add(ctxs.get(k));
            }
            rows = sortedRows;
            ctxs = sortedCtx;
        }
        if (top > 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
            ctxs = new ArrayList<>(ctxs.subList(0, top));
        }
        evalExpressions(algoKey, root, items, ctxs, rows, types);
        List<Object> ids = new ArrayList<>();
        for (Map<String, DynamicObject> c : ctxs) {
            ids.add(c.get("").getPkValue());
        }
        return new Result(names, types, rows, ids);
    }

    /** Bills (the stored objects) that pass the filters, in id order. */
    public static List<DynamicObject> bills(String entity, QFilter[] filters) {
        EntityMeta root = meta(entity);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject b : Store.entity(root.key).values()) {
            Map<String, DynamicObject> c = new HashMap<>();
            c.put("", b);
            if (accept(root, c, filters)) {
                out.add(b);
            }
        }
        return out;
    }

    private static void evalExpressions(String algoKey, EntityMeta root, List<String[]> items,
                                        List<Map<String, DynamicObject>> ctxs, List<Object[]> rows, DataType[] types) {
        List<Integer> exprItems = new ArrayList<>();
        LinkedHashSet<String> cols = new LinkedHashSet<>();
        for (int i = 0; i < items.size(); i++) {
            if (!isPath(items.get(i)[0])) {
                exprItems.add(i);
                cols.addAll(paths(items.get(i)[0]));
            }
        }
        if (exprItems.isEmpty()) {
            return;
        }
        List<String> colList = new ArrayList<>(cols);
        Map<String, String> safe = new HashMap<>();
        Field[] fs = new Field[Math.max(1, colList.size())];
        fs[0] = new Field("c_0", DataType.LongType);
        for (int j = 0; j < colList.size(); j++) {
            safe.put(colList.get(j).toLowerCase(), "c_" + j);
            fs[j] = new Field("c_" + j, dataType(root, colList.get(j)));
        }
        List<Object[]> in = new ArrayList<>();
        for (Map<String, DynamicObject> c : ctxs) {
            Object[] r = new Object[fs.length];
            for (int j = 0; j < colList.size(); j++) {
                r[j] = value(root, c, colList.get(j));
            }
            in.add(r);
        }
        String[] sel = new String[exprItems.size()];
        for (int k = 0; k < sel.length; k++) {
            sel[k] = rewrite(items.get(exprItems.get(k))[0], safe) + " as e_" + k;
        }
        DataSet ds = Algo.create(algoKey).createDataSet(in.iterator(), new RowMeta(fs)).select(sel);
        Field[] out = ds.getRowMeta().getFields();
        for (int k = 0; k < sel.length; k++) {
            types[exprItems.get(k)] = out[k].getDataType();
        }
        int r = 0;
        for (Row row : ds) {
            for (int k = 0; k < sel.length; k++) {
                rows.get(r)[exprItems.get(k)] = row.get(k);
            }
            r++;
        }
        ds.close();
    }

    private static String rewrite(String expr, Map<String, String> safe) {
        Matcher m = TOKEN.matcher(expr);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String id = m.group(1);
            if (id != null && m.group(2) == null && safe.containsKey(id.toLowerCase())) {
                m.appendReplacement(sb, Matcher.quoteReplacement(safe.get(id.toLowerCase())));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static boolean accept(EntityMeta root, Map<String, DynamicObject> c, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(p -> values(root, c, p))) {
                return false;
            }
        }
        return true;
    }

    /** Splits on commas outside quotes and parentheses. */
    public static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean q = false;
        StringBuilder cur = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '\'') {
                q = !q;
            } else if (!q && ch == '(') {
                depth++;
            } else if (!q && ch == ')') {
                depth--;
            } else if (!q && depth == 0 && ch == ',') {
                if (cur.toString().trim().length() > 0) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    /** {expression, output name} of a select item: "expr", "expr as alias" or "expr alias". */
    public static String[] item(String text) {
        String t = text.trim();
        Matcher m = AS.matcher(t);
        if (m.matches()) {
            return new String[]{m.group(1).trim(), m.group(2)};
        }
        int sp = -1;
        boolean q = false;
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (ch == '\'') {
                q = !q;
            } else if (!q && Character.isWhitespace(ch)) {
                sp = i;
            }
        }
        if (sp > 0) {
            String last = t.substring(sp + 1);
            String prefix = t.substring(0, sp).trim();
            char end = prefix.charAt(prefix.length() - 1);
            String lastWord = prefix.replaceAll("(?s).*?([A-Za-z_]\\w*)$", "$1").toLowerCase();
            boolean prefixEndsWord = Character.isLetterOrDigit(end) || end == '_';
            if (last.matches("[A-Za-z_]\\w*") && !KEYWORDS.contains(last.toLowerCase())
                    && (end == '\'' || end == ')' || prefixEndsWord)
                    && !(prefixEndsWord && KEYWORDS.contains(lastWord) && !"end".equals(lastWord)
                    && !"null".equals(lastWord) && !"true".equals(lastWord) && !"false".equals(lastWord))) {
                return new String[]{prefix, last};
            }
        }
        return new String[]{t, t};
    }

    private static boolean isPath(String expr) {
        return PATH.matcher(expr).matches() && !KEYWORDS.contains(expr.toLowerCase());
    }

    /** The field paths an expression names. */
    public static List<String> paths(String expr) {
        List<String> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(expr);
        while (m.find()) {
            String id = m.group(1);
            if (id != null && m.group(2) == null && !KEYWORDS.contains(id.toLowerCase())) {
                out.add(id);
            }
        }
        return out;
    }

    private static String strip(EntityMeta root, String path) {
        String p = path.trim().toLowerCase();
        String k = root.key.toLowerCase() + ".";
        return p.startsWith(k) ? p.substring(k.length()) : p;
    }

    /** Adds the entry levels a path goes through ("entryentity", "entryentity.subentryentity"). */
    private static void addEntries(EntityMeta root, String path, Set<String> used) {
        String[] segs = strip(root, path).split("\\.");
        EntityMeta level = root;
        String lp = "";
        for (int i = 0; i < segs.length - 1; i++) {
            EntityMeta e = level.entry(segs[i]);
            if (e == null) {
                return;
            }
            lp = lp.isEmpty() ? e.key.toLowerCase() : lp + "." + e.key.toLowerCase();
            used.add(lp);
            level = e;
        }
    }

    private static List<Map<String, DynamicObject>> flatten(EntityMeta root, Set<String> used) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        for (DynamicObject b : Store.entity(root.key).values()) {
            out.addAll(expand(b, root, "", used, new HashMap<String, DynamicObject>()));
        }
        return out;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject row, EntityMeta level, String lp,
                                                           Set<String> used, Map<String, DynamicObject> ctx) {
        Map<String, DynamicObject> base = new HashMap<>(ctx);
        base.put(lp, row);
        List<Map<String, DynamicObject>> acc = new ArrayList<>();
        acc.add(base);
        for (EntityMeta e : level.entries.values()) {
            String cp = lp.isEmpty() ? e.key.toLowerCase() : lp + "." + e.key.toLowerCase();
            if (!used.contains(cp)) {
                continue;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> c : acc) {
                List<DynamicObject> coll = row == null ? Collections.<DynamicObject>emptyList()
                        : row.getDynamicObjectCollection(e.key);
                if (coll.isEmpty()) {
                    next.addAll(expand(null, e, cp, used, c));
                } else {
                    for (DynamicObject r : coll) {
                        next.addAll(expand(r, e, cp, used, c));
                    }
                }
            }
            acc = next;
        }
        return acc;
    }

    /** Values of a path in a flattened row: one value for bound entries, any number through unbound entries. */
    public static List<Object> values(EntityMeta root, Map<String, DynamicObject> ctx, String path) {
        List<Object> out = new ArrayList<>();
        if (path == null) {
            return out;
        }
        String[] segs = strip(root, path).split("\\.");
        EntityMeta level = root;
        String lp = "";
        List<DynamicObject> rows = Collections.singletonList(ctx.get(""));
        int i = 0;
        for (; i < segs.length - 1; i++) {
            EntityMeta e = level.entry(segs[i]);
            if (e == null) {
                break;
            }
            lp = lp.isEmpty() ? e.key.toLowerCase() : lp + "." + e.key.toLowerCase();
            List<DynamicObject> next = new ArrayList<>();
            if (ctx.containsKey(lp)) {
                if (ctx.get(lp) != null) {
                    next.add(ctx.get(lp));
                }
            } else {
                for (DynamicObject r : rows) {
                    if (r != null) {
                        next.addAll(r.getDynamicObjectCollection(e.key));
                    }
                }
            }
            rows = next;
            level = e;
        }
        StringBuilder rest = new StringBuilder();
        for (int j = i; j < segs.length; j++) {
            rest.append(j > i ? "." : "").append(segs[j]);
        }
        for (DynamicObject r : rows) {
            if (r != null) {
                out.add(r.path(rest.toString(), false, false));
            }
        }
        return out;
    }

    static Object value(EntityMeta root, Map<String, DynamicObject> ctx, String path) {
        List<Object> v = values(root, ctx, path);
        return v.isEmpty() ? null : v.get(0);
    }

    /** The field type a path ends on (string, long, int, decimal, date, boolean, ref), or null when unknown. */
    public static String type(EntityMeta root, String path) {
        String[] segs = strip(root, path).split("\\.");
        EntityMeta level = root;
        for (int i = 0; i < segs.length; i++) {
            String s = segs[i];
            boolean last = i == segs.length - 1;
            if (!last && level.entry(s) != null) {
                level = level.entry(s);
                continue;
            }
            FieldMeta f = level.field(s);
            if (f == null && s.endsWith("_id") && level.field(s.substring(0, s.length() - 3)) != null) {
                f = level.field(s.substring(0, s.length() - 3));
            }
            if (f == null) {
                return "masterid".equals(s) && last ? "long" : null;
            }
            if (last) {
                return f.isRef() ? "long" : f.type;
            }
            if (!f.isRef()) {
                return null;
            }
            if ("id".equals(segs[i + 1]) && i + 1 == segs.length - 1) {
                return "long";
            }
            EntityMeta t = f.ref == null ? null : MetaReader.get(f.ref);
            if (t == null) {
                return null;
            }
            level = t;
        }
        return null;
    }

    static DataType dataType(EntityMeta root, String path) {
        String t = type(root, path);
        if (t == null) {
            if (WARNED.add(root.key + ":" + path)) {
                LOG.warning("no metadata for " + root.key + "." + path + " (read as null)");
            }
            return DataType.StringType;
        }
        switch (t) {
            case "long":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Copy of a bill for a caller (loads hand out copies; saves store copies). */
    public static DynamicObject copy(DynamicObject o) {
        return o == null ? null : o.copyDeep();
    }
}
