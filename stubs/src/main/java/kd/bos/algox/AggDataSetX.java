// Stand-in for the platform's aggregated DataSetX (result of DataSetX.groupBy(..).sum/max) (in-memory engine for running this module outside the platform).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MemDataSet;

/** The keys followed by each aggregate in call order; already a DataSetX (no finish()). */
public class AggDataSetX extends DataSetX {
    private final DataSetX src;
    private final String[] keys;
    private final List<String[]> aggs;

    AggDataSetX(DataSetX src, String[] keys, List<String[]> prev, String kind, String field) {
        this(src, keys, append(prev, kind, field));
    }

    private AggDataSetX(DataSetX src, String[] keys, List<String[]> aggs) {
        super(src.session, finish(DataSetX.empty(src.getRowMeta()), keys, aggs).getRowMeta(),
                () -> MemDataSet.of(finish(src.ds(), keys, aggs)).rows());
        this.src = src;
        this.keys = keys;
        this.aggs = aggs;
    }

    private static List<String[]> append(List<String[]> prev, String kind, String field) {
        List<String[]> l = new ArrayList<>(prev);
        l.add(new String[]{kind, field});
        return l;
    }

    private static kd.bos.algo.DataSet finish(MemDataSet d, String[] keys, List<String[]> aggs) {
        GroupbyDataSet g = d.groupBy(keys);
        for (String[] a : aggs) {
            g = "sum".equals(a[0]) ? g.sum(a[1]) : g.max(a[1]);
        }
        return g.finish();
    }

    public AggDataSetX sum(String field) {
        return new AggDataSetX(src, keys, aggs, "sum", field);
    }

    public AggDataSetX max(String field) {
        return new AggDataSetX(src, keys, aggs, "max", field);
    }
}
