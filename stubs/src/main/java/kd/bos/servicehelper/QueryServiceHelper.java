// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper (queries on the in-memory business-data store).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Select lists, filters, order-by and top as described in kd.bos.stub.Query. */
public class QueryServiceHelper {
    private static final String KEY = "QueryServiceHelper";

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return Query.run(algoKey, entity, select, filters, orderBy, -1).toDataSet(algoKey);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        return Query.run(algoKey, entity, select, filters, orderBy, top).toDataSet(algoKey);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Query.run(KEY, entity, select, filters, orderBy, -1).toCollection();
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection c = Query.run(KEY, entity, select, filters, null, 1).toCollection();
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.bills(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Query.bills(entity, new QFilter[]{new QFilter("id", "=", pk)}).size() > 0;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = Query.run(KEY, entity, "id", filters, orderBy, -1).ids;
        List<Object> out = new ArrayList<>(new LinkedHashSet<>(ids));
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }
}
