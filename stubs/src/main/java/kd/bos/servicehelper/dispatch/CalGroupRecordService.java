// Stand-in for another application's service fi/cal CalGroupRecordService, called through
// DispatchServiceHelper.invokeBizService. Reads the business group records (cal_account_grouprecord) of the cost
// accounts from the store and hands them back as a cached data set.
package kd.bos.servicehelper.dispatch;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalGroupRecordService {

    /**
     * getGroupRecordDS(Map costaccount -> material ids (null = all), select list over the flat fields type, period,
     * groupid, costrecordentryid, material, costaccount): the cache id of the selected rows.
     */
    @SuppressWarnings("unchecked")
    public static Object getGroupRecordDS(Object[] args) {
        Map<Long, Set<Object>> accountMaterials = (Map<Long, Set<Object>>) args[0];
        String select = (String) args[1];
        DataSet ds = QueryServiceHelper.queryDataSet("CalGroupRecordService.getGroupRecordDS",
                "cal_account_grouprecord",
                "entryentity.type as type,entryentity.period as period,bizgrouprecordid as groupid,"
                        + "entryentity.costrecordentryid as costrecordentryid,entryentity.material as material,"
                        + "entryentity.costaccount as costaccount",
                new QFilter[] {new QFilter("entryentity.costaccount", "in", new HashSet<>(accountMaterials.keySet()))},
                null);
        DataSet result = null;
        for (Map.Entry<Long, Set<Object>> e : accountMaterials.entrySet()) {
            DataSet part = ds.copy().filter("costaccount = " + e.getKey());
            if (e.getValue() != null) {
                StringBuilder in = new StringBuilder();
                for (Object m : e.getValue()) {
                    in.append(in.length() == 0 ? "" : ",").append(m);
                }
                part = part.filter(in.length() == 0 ? "1 = 0" : "material in (" + in + ")");
            }
            result = result == null ? part : result.union(part);
        }
        DataSet selected = (result == null ? ds : result).select(select);
        return Algo.putCacheDataSet(selected);
    }
}
