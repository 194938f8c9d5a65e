// Stand-in for the platform's kd.bos.algox.DataSetX (in-memory engine for running this module outside the platform).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/**
 * An immutable plan node of a JobSession pipeline. Its RowMeta is known when it is built; its rows are computed
 * once, when JobSession.commit needs them, so one node can feed several branches.
 */
public class DataSetX {
    final JobSession session;
    private final RowMeta meta;
    private final Supplier<List<Object[]>> source;
    private List<Object[]> data;

    DataSetX(JobSession session, RowMeta meta, Supplier<List<Object[]>> source) {
        this.session = session;
        this.meta = meta;
        this.source = source;
    }

    /** The computed rows (each computed once). */
    List<Object[]> rows() {
        if (data == null) {
            data = source.get();
        }
        return data;
    }

    MemDataSet ds() {
        return new MemDataSet(meta, rows());
    }

    static MemDataSet empty(RowMeta m) {
        return new MemDataSet(m, new ArrayList<>());
    }

    /** A node running a DataSet operation; its RowMeta comes from running it on no rows. */
    DataSetX op(Function<MemDataSet, DataSet> f) {
        RowMeta m = f.apply(empty(meta)).getRowMeta();
        return new DataSetX(session, m, () -> MemDataSet.of(f.apply(ds())).rows());
    }

    DataSetX op2(DataSetX other, BiFunction<MemDataSet, MemDataSet, DataSet> f) {
        RowMeta m = f.apply(empty(meta), empty(other.meta)).getRowMeta();
        return new DataSetX(session, m, () -> MemDataSet.of(f.apply(ds(), other.ds())).rows());
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public DataSetX filter(String expr) {
        return op(d -> d.filter(expr));
    }

    public DataSetX filter(FilterFunction fn) {
        fn.sourceRowMeta = meta;
        return new DataSetX(session, meta, () -> {
            fn.sourceRowMeta = meta;
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : rows()) {
                if (fn.test(new RowX(r.clone()))) {
                    out.add(r);
                }
            }
            return out;
        });
    }

    public DataSetX map(MapFunction fn) {
        fn.sourceRowMeta = meta;
        RowMeta rm = fn.getResultRowMeta();
        Field[] fs = rm.getFields();
        return new DataSetX(session, rm, () -> {
            fn.sourceRowMeta = meta;
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : rows()) {
                RowX x = fn.map(new RowX(r.clone()));
                if (x != null) {
                    out.add(MemDataSet.conform(fs, x.values()));
                }
            }
            return out;
        });
    }

    public DataSetX select(String[] items) {
        return op(d -> d.select(items));
    }

    /** Appends the fields with a constant value each (converted to the field's type). */
    public DataSetX addFields(Field[] fields, Object[] defaults) {
        Field[] fs = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + fields.length);
        Object[] vals = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fs[meta.getFieldCount() + i] = fields[i];
            vals[i] = defaults == null || i >= defaults.length ? null : fields[i].getDataType().convert(defaults[i]);
        }
        int n = meta.getFieldCount();
        return new DataSetX(session, new RowMeta(fs), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : rows()) {
                Object[] o = Arrays.copyOf(r, fs.length);
                System.arraycopy(vals, 0, o, n, vals.length);
                out.add(o);
            }
            return out;
        });
    }

    public DataSetX removeFields(String... names) {
        return op(d -> d.removeFields(names));
    }

    public DataSetX orderBy(String[] items) {
        return op(d -> d.orderBy(items));
    }

    /** Projects to the fields, then drops duplicate rows. */
    public DataSetX distinct(String[] fields) {
        return op(d -> d.select(fields).distinct());
    }

    public DataSetX union(DataSetX other) {
        return op2(other, (a, b) -> a.union(b));
    }

    public GroupbyDataSetX groupBy(String[] keys) {
        return new GroupbyDataSetX(this, keys == null ? new String[0] : keys);
    }

    /** The whole set as one group. */
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        return groupBy(new String[0]).reduceGroup(fn);
    }

    public JoinDataSetX join(DataSetX other) {
        return new JoinDataSetX(this, other, JoinType.INNER);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(this, other, JoinType.LEFT);
    }

    public void output(Output out) {
        session.addOutput(this, out);
    }
}
