// Stand-in for the sibling module's kd.macc.cad.common.utils.DataSetUtils.
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

public class DataSetUtils {

    /** Null-tolerant union: a null side gives the other one. */
    public static DataSet union(DataSet ds1, DataSet ds2) {
        if (ds1 == null) {
            return ds2;
        }
        if (ds2 == null) {
            return ds1;
        }
        return ds1.union(ds2);
    }
}
