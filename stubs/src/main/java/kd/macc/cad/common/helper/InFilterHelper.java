// Stand-in for the sibling module's kd.macc.cad.common.helper.InFilterHelper.
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Unions per-batch queryDataSet results when more than 5000 values are given, and otherwise runs
 * one query.
 */
public class InFilterHelper {
    private static final int BATCH = 5000;

    /** queryDataSet with "inField in values" added, in batches of 5000 values, the parts unioned. */
    public static DataSet queryDataSetIn(String entity, String select, QFilter filter, String inField,
            List<?> values) {
        String algoKey = "InFilterHelper.queryDataSetIn." + entity;
        if (values == null || values.size() <= BATCH) {
            return QueryServiceHelper.queryDataSet(algoKey, entity, select,
                    new QFilter[] {filter, new QFilter(inField, "in", values)}, null);
        }
        DataSet result = null;
        for (int i = 0; i < values.size(); i += BATCH) {
            List<?> part = values.subList(i, Math.min(values.size(), i + BATCH));
            DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, select,
                    new QFilter[] {filter, new QFilter(inField, "in", part)}, null);
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }
}
