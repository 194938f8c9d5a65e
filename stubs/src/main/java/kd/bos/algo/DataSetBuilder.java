// Stand-in for the platform's kd.bos.algo.DataSetBuilder (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Collects rows (copied and typed to the RowMeta) into a DataSet. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final Field[] fields;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
        this.fields = meta.getFields();
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(MemDataSet.conform(fields, row));
        return this;
    }

    public DataSet build() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }
}
