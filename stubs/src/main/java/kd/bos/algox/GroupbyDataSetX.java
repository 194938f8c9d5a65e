// Stand-in for the platform's grouped DataSetX (result of DataSetX.groupBy) (in-memory engine for running this module outside the platform).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.RowMeta;

/** DataSetX.groupBy(keys): reduceGroup, or sum/max giving an AggDataSetX. */
public class GroupbyDataSetX {
    private final DataSetX src;
    private final String[] keys;

    GroupbyDataSetX(DataSetX src, String[] keys) {
        this.src = src;
        this.keys = keys;
    }

    /** Calls the function once per group (groups in first-seen order) with copies of that group's rows. */
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        RowMeta sm = src.getRowMeta();
        fn.sourceRowMeta = sm;
        RowMeta rm = fn.getResultRowMeta();
        Field[] fs = rm.getFields();
        return new DataSetX(src.session, rm, () -> {
            fn.sourceRowMeta = sm;
            List<Object[]> out = new ArrayList<>();
            Collector c = row -> out.add(MemDataSet.conform(fs, row.values()));
            for (List<Object[]> g : src.ds().groups(keys).values()) {
                List<RowX> in = new ArrayList<>(g.size());
                for (Object[] r : g) {
                    in.add(new RowX(r.clone()));
                }
                fn.reduce(in, c);
            }
            return out;
        });
    }

    public AggDataSetX sum(String field) {
        return new AggDataSetX(src, keys, new ArrayList<>(), "sum", field);
    }

    public AggDataSetX max(String field) {
        return new AggDataSetX(src, keys, new ArrayList<>(), "max", field);
    }
}
