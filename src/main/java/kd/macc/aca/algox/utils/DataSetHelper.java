/*
 * Unions data sets whose columns may be in different orders, and tolerates a null on either side.
 */
package kd.macc.aca.algox.utils;

import kd.bos.algo.DataSet;

/**
 * DataSet helpers.
 */
public class DataSetHelper {

    private DataSetHelper() {
    }

    /**
     * Union of two sets with the same columns in any order: second is re-selected in first's column
     * order before the union. A null side yields the other one.
     */
    public static DataSet union(DataSet first, DataSet second) {
        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }
        // The select reorders second's columns by name into first's order, for example (b, a) to
        // (a, b), so the columns line up before the union.
        return first.union(second.select(first.getRowMeta().getFieldNames()));
    }
}
