// Stand-in for the platform's kd.bos.algo.GroupbyDataSet (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A DataSet grouped by key columns. finish() gives the keys followed by each aggregate in call order, named after
 * its field or alias. Sums skip nulls; an empty DataSet gives no groups (also without keys).
 */
public class GroupbyDataSet {
    private final MemDataSet src;
    private final String[] keys;
    /** Each aggregate: kind, field, result name, order field (maxP). */
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(MemDataSet src, String[] keys) {
        this.src = src;
        this.keys = keys;
    }

    private GroupbyDataSet agg(String kind, String field, String alias, String orderField) {
        src.getRowMeta().getFieldIndex(field);
        aggs.add(new String[]{kind, field, alias, orderField});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field, null);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return agg("sum", field, alias, null);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, field, null);
    }

    /** The value of valueField from the row with the largest orderField (the first such row on ties). */
    public GroupbyDataSet maxP(String orderField, String valueField) {
        src.getRowMeta().getFieldIndex(orderField);
        return agg("maxp", valueField, valueField, orderField);
    }

    public DataSet finish() {
        RowMeta m = src.getRowMeta();
        Field[] fs = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            fs[i] = m.getField(keys[i].trim());
        }
        for (int i = 0; i < aggs.size(); i++) {
            String[] a = aggs.get(i);
            DataType t = m.getField(a[1]).getDataType();
            if ("sum".equals(a[0]) && !t.isNumeric()) {
                t = DataType.BigDecimalType;
            }
            fs[keys.length + i] = new Field(a[2], t);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : src.groups(keys).values()) {
            Object[] o = new Object[fs.length];
            Object[] first = g.get(0);
            for (int i = 0; i < keys.length; i++) {
                o[i] = first[m.getFieldIndex(keys[i].trim())];
            }
            for (int i = 0; i < aggs.size(); i++) {
                String[] a = aggs.get(i);
                int f = m.getFieldIndex(a[1]);
                Object acc = null;
                if ("maxp".equals(a[0])) {
                    int of = m.getFieldIndex(a[3]);
                    Object best = null;
                    for (Object[] r : g) {
                        if (r[of] != null && (best == null || Expr.compare(r[of], best) > 0)) {
                            best = r[of];
                            acc = r[f];
                        }
                    }
                } else {
                    for (Object[] r : g) {
                        acc = MemDataSet.accumulate(a[0], acc, r[f]);
                    }
                }
                o[keys.length + i] = fs[keys.length + i].getDataType().convert(acc);
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    /** Calls the function once per group with that group's rows; its rows form the result. */
    public DataSet reduceGroup(ReduceGroupFunction fn) {
        RowMeta rm = fn.getResultRowMeta();
        Field[] fs = rm.getFields();
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> g : src.groups(keys).entrySet()) {
            Iterator<Object[]> it = fn.reduce(new MemDataSet(src.getRowMeta(), g.getValue()));
            while (it != null && it.hasNext()) {
                out.add(MemDataSet.conform(fs, it.next()));
            }
        }
        return new MemDataSet(rm, out);
    }
}
