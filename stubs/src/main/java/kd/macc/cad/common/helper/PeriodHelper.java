// Stand-in for the sibling module's kd.macc.cad.common.helper.PeriodHelper (bd_period look-ups).
package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the latest period ending before a period's begin date, and maps period ids to end dates.
 */
public class PeriodHelper {

    /** The period that ends last before the given one begins (id, begindate, enddate, ...), or null. */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,begindate",
                new QFilter[] {new QFilter("id", "=", periodId)});
        if (period == null || period.getDate("begindate") == null) {
            return null;
        }
        DynamicObjectCollection before = QueryServiceHelper.query("bd_period",
                "id,name,periodyear,begindate,enddate",
                new QFilter[] {new QFilter("enddate", "<", period.getDate("begindate"))}, "enddate desc");
        return before.isEmpty() ? null : before.get(0);
    }

    /** period id -> end date. */
    public static Map<Long, Date> getEndDateByPeriod(Collection<Long> periodIds) {
        Map<Long, Date> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_period", "id,enddate",
                new QFilter[] {new QFilter("id", "in", periodIds)})) {
            result.put(row.getLong("id"), row.getDate("enddate"));
        }
        return result;
    }
}
