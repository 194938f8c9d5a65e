// Stand-in for the platform's DataSet implementation (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

/** The in-memory DataSet: a RowMeta and a list of Object[] rows that no operation changes in place. */
public class MemDataSet implements DataSet {
    private static final Pattern GROUP_BY = Pattern.compile("(?i)\\s+group\\s+by\\s+");
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Copies the rows (padded or cut to the meta) and converts numbers to the column types. */
    public static MemDataSet fromRows(RowMeta meta, Iterator<? extends Object[]> it) {
        Field[] fs = meta.getFields();
        List<Object[]> out = new ArrayList<>();
        while (it.hasNext()) {
            out.add(conform(fs, it.next()));
        }
        return new MemDataSet(meta, out);
    }

    /** A copy of a row with the length and value types of the fields. */
    public static Object[] conform(Field[] fs, Object[] r) {
        Object[] o = new Object[fs.length];
        for (int i = 0; i < fs.length && r != null && i < r.length; i++) {
            o[i] = fs[i].getDataType().convert(r[i]);
        }
        return o;
    }

    /** Every DataSet of the engine is a MemDataSet. */
    public static MemDataSet of(DataSet ds) {
        return (MemDataSet) ds;
    }

    /** All rows (not to be changed). */
    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    // ------------------------------------------------------------------ iteration

    private final class ArrRow implements Row {
        private final Object[] v;

        ArrRow(Object[] v) {
            this.v = v;
        }

        @Override
        public Object get(int index) {
            return v[index];
        }

        @Override
        public Object get(String name) {
            return v[meta.getFieldIndex(name)];
        }
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrRow(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
        // nothing to release; the rows stay readable
    }

    @Override
    public void print(boolean all) {
        System.out.println(Arrays.toString(meta.getFieldNames()));
        for (int i = 0; i < rows.size() && (all || i < 20); i++) {
            System.out.println(Arrays.toString(rows.get(i)));
        }
    }

    // ------------------------------------------------------------------ row-wise operations

    @Override
    public DataSet filter(String expr) {
        Expr e = new Expr(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (e.test(r)) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet filter(FilterFunction fn) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (fn.test(new ArrRow(r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String items) {
        return select(Expr.split(items).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] items) {
        return project(meta, rows, parseItems(items, meta));
    }

    static List<Expr> parseItems(String[] items, RowMeta m) {
        List<Expr> es = new ArrayList<>();
        for (String s : items) {
            es.add(new Expr(s, m, Expr.ITEM));
        }
        return es;
    }

    static Field[] fieldsOf(List<Expr> es) {
        Field[] fs = new Field[es.size()];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = new Field(es.get(i).getName(), es.get(i).getType());
        }
        return fs;
    }

    static Object[] evalInto(Object[] out, int from, List<Expr> es, Field[] fs, Object[] r) {
        for (int i = 0; i < es.size(); i++) {
            Expr e = es.get(i);
            int c = e.columnIndex();
            out[from + i] = c >= 0 ? r[c] : fs[from + i].getDataType().convert(e.eval(r));
        }
        return out;
    }

    private static MemDataSet project(RowMeta m, List<Object[]> rows, List<Expr> es) {
        Field[] fs = fieldsOf(es);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            out.add(evalInto(new Object[fs.length], 0, es, fs, r));
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        List<Expr> es = new ArrayList<>();
        Field[] fs = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + exprs.length);
        for (int i = 0; i < exprs.length; i++) {
            Expr e = new Expr(exprs[i], meta);
            es.add(e);
            fs[meta.getFieldCount() + i] = new Field(aliases[i], e.getType());
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            out.add(evalInto(Arrays.copyOf(r, fs.length), r.length, es, fs, r));
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    @Override
    public DataSet addNullField(String... names) {
        Field[] fs = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + names.length);
        for (int i = 0; i < names.length; i++) {
            fs[meta.getFieldCount() + i] = new Field(names[i], DataType.NullType);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            out.add(Arrays.copyOf(r, fs.length));
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    @Override
    public DataSet removeFields(String... names) {
        Set<String> drop = new HashSet<>();
        for (String n : names) {
            drop.add(n.trim().toLowerCase());
        }
        List<String> keep = new ArrayList<>();
        for (String n : meta.getFieldNames()) {
            if (!drop.contains(n.toLowerCase())) {
                keep.add(n);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows);
    }

    @Override
    public DataSet distinct() {
        int[] all = new int[meta.getFieldCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rows) {
            seen.putIfAbsent(Expr.key(r, all), r);
        }
        return new MemDataSet(meta, new ArrayList<>(seen.values()));
    }

    /** Items "expr [asc|desc]"; stable; null sorts first ascending and last descending. */
    @Override
    public DataSet orderBy(String[] items) {
        final List<Expr> es = new ArrayList<>();
        for (String s : items) {
            es.add(new Expr(s, meta, Expr.ORDER));
        }
        List<Object[]> out = new ArrayList<>(rows);
        Collections.sort(out, (a, b) -> {
            for (Expr e : es) {
                int c = Expr.compareNullsFirst(e.eval(a), e.eval(b));
                if (c != 0) {
                    return e.isDesc() ? -c : c;
                }
            }
            return 0;
        });
        return new MemDataSet(meta, out);
    }

    /** Appends the rows of the others, matching columns by name when all names are present, else by position. */
    @Override
    public DataSet union(DataSet... others) {
        Field[] fs = meta.getFields();
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            MemDataSet m = of(o);
            RowMeta om = m.getRowMeta();
            int[] idx = new int[fs.length];
            boolean byName = true;
            for (int i = 0; i < fs.length; i++) {
                idx[i] = om.getFieldIndex(fs[i].getName(), false);
                byName &= idx[i] >= 0;
            }
            for (int i = 0; i < fs.length; i++) {
                idx[i] = byName ? idx[i] : i < om.getFieldCount() ? i : -1;
                if (fs[i].getDataType() == DataType.NullType && idx[i] >= 0) {
                    fs[i] = new Field(fs[i].getName(), om.getField(idx[i]).getDataType());
                }
            }
            for (Object[] r : m.rows) {
                Object[] n = new Object[fs.length];
                for (int i = 0; i < fs.length; i++) {
                    Object v = idx[i] >= 0 ? r[idx[i]] : null;
                    n[i] = fs[i].getDataType().isNumeric() ? fs[i].getDataType().convert(v) : v;
                }
                out.add(n);
            }
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    // ------------------------------------------------------------------ grouping

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys == null ? new String[0] : keys);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    /** Rows by key of the named columns, groups in first-seen order. */
    public Map<List<Object>, List<Object[]>> groups(String[] keys) {
        int[] idx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            idx[i] = meta.getFieldIndex(keys[i].trim());
        }
        Map<List<Object>, List<Object[]>> g = new LinkedHashMap<>();
        for (Object[] r : rows) {
            g.computeIfAbsent(Expr.key(r, idx), k -> new ArrayList<>()).add(r);
        }
        return g;
    }

    /** select items [group by names]; sum aggregates at the top of an item; no FROM. */
    @Override
    public DataSet executeSql(String sql) {
        String s = sql.trim();
        if (s.regionMatches(true, 0, "select", 0, 6) && s.length() > 6 && Character.isWhitespace(s.charAt(6))) {
            s = s.substring(7);
        }
        String[] parts = GROUP_BY.split(s, 2);
        List<Expr> es = parseItems(Expr.split(parts[0]).toArray(new String[0]), meta);
        boolean grouped = parts.length > 1;
        for (Expr e : es) {
            grouped |= e.aggName() != null;
        }
        if (!grouped) {
            return project(meta, rows, es);
        }
        List<String> names = parts.length > 1 ? Expr.split(parts[1]) : Collections.<String>emptyList();
        List<Expr> keys = new ArrayList<>();
        for (String n : names) {
            Expr k = null;
            for (Expr e : es) {
                if (e.aggName() == null && e.getName().equalsIgnoreCase(n)) {
                    k = e;
                    break;
                }
            }
            keys.add(k != null ? k : new Expr(n, meta));
        }
        Field[] fs = fieldsOf(es);
        Map<List<Object>, Object[]> acc = new LinkedHashMap<>();
        for (Object[] r : rows) {
            Object[] kv = new Object[keys.size()];
            for (int i = 0; i < kv.length; i++) {
                kv[i] = Expr.key(keys.get(i).eval(r));
            }
            List<Object> k = Arrays.asList(kv);
            Object[] o = acc.get(k);
            boolean first = o == null;
            if (first) {
                o = new Object[fs.length];
                acc.put(k, o);
            }
            for (int i = 0; i < fs.length; i++) {
                Expr e = es.get(i);
                String agg = e.aggName();
                if (agg == null) {
                    if (first) {
                        o[i] = fs[i].getDataType().convert(e.eval(r));
                    }
                } else {
                    o[i] = accumulate(agg, o[i], e.aggArg(r));
                }
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] o : acc.values()) {
            out.add(conform(fs, o));
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    /** One step of an aggregate (sum or max); nulls are skipped. */
    static Object accumulate(String agg, Object acc, Object v) {
        if (v == null || acc == null) {
            return v == null ? acc : v;
        }
        if ("sum".equals(agg)) {
            return Expr.arith('+', acc, v);
        }
        return Expr.compare(v, acc) > 0 ? v : acc;
    }

    // ------------------------------------------------------------------ joins

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, of(other), type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /**
     * Joins on ANDed equal keys (null keys never match). With {@code both} the items are read over left+right
     * (a name on both sides resolves to the left); else left items over left+right as well, then right items over
     * the right row. Unmatched sides are null.
     */
    public static MemDataSet join(MemDataSet l, MemDataSet r, JoinType type, List<String[]> on, String[] both,
                                  String[] left, String[] right) {
        RowMeta lm = l.meta;
        RowMeta rm = r.meta;
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.getFieldIndex(on.get(i)[0].trim());
            rk[i] = rm.getFieldIndex(on.get(i)[1].trim());
        }
        Field[] lf = lm.getFields();
        Field[] rf = rm.getFields();
        List<Expr> es;
        List<Expr> res = new ArrayList<>();
        Field[] cf = Arrays.copyOf(lf, lf.length + rf.length);
        System.arraycopy(rf, 0, cf, lf.length, rf.length);
        RowMeta cm = new RowMeta(cf);
        if (both != null) {
            es = parseItems(both, cm);
        } else {
            // left items may also name right fields, e.g. "qty * rate as amount"
            es = parseItems(left == null ? lm.getFieldNames() : left, cm);
            res = parseItems(right == null ? new String[0] : right, rm);
        }
        List<Expr> all = new ArrayList<>(es);
        all.addAll(res);
        Field[] fs = fieldsOf(all);
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int j = 0; j < r.rows.size(); j++) {
            List<Object> k = Expr.key(r.rows.get(j), rk);
            if (!k.contains(null)) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(j);
            }
        }
        List<Object[]> out = new ArrayList<>();
        Object[] nullR = new Object[rf.length];
        for (Object[] a : l.rows) {
            List<Integer> m = index.get(Expr.key(a, lk));
            if (m != null) {
                for (int j : m) {
                    out.add(joinRow(a, r.rows.get(j), cm, es, res, fs));
                }
            } else if (type == JoinType.LEFT) {
                out.add(joinRow(a, nullR, cm, es, res, fs));
            }
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    private static Object[] joinRow(Object[] a, Object[] b, RowMeta cm, List<Expr> es, List<Expr> res, Field[] fs) {
        Object[] o = new Object[fs.length];
        Object[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        evalInto(o, 0, es, fs, c);
        return evalInto(o, es.size(), res, fs, b);
    }
}
