// Stand-in for the sibling module's kd.macc.cad.common.utils.DataSetXHelper.
package kd.macc.cad.common.utils;

import kd.bos.algox.DataSetX;

public class DataSetXHelper {

    /** Null-tolerant union; the second set is aligned to the first one's field order first. */
    public static DataSetX union(DataSetX ds1, DataSetX ds2) {
        if (ds1 == null) {
            return ds2;
        }
        if (ds2 == null) {
            return ds1;
        }
        return ds1.union(ds2.select(ds1.getRowMeta().getFieldNames()));
    }
}
