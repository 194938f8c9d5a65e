// Stand-in for the platform's kd.bos.orm.ORM (object-relational access; its queries run on the in-memory store).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The same query as QueryServiceHelper.queryDataSet without an order. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }
}
