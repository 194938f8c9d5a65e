/*
 * Looks up accounting periods in bd_period and finds a period's neighbours by date. Every public
 * method starts from getPeriod, which returns null for an empty or unknown id. Each method then
 * turns that null into its own fallback: 0 for ids, null for dates, false for isFirstPeriod. The
 * neighbour searches build a date filter, narrow it with samePeriodType and pass it to firstId,
 * whose sort order puts the nearest period in the first row.
 */
package kd.macc.aca.algox.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting period (bd_period) look-ups. Periods are ordered by their begin date within their
 * period type; the previous period is the latest one of the same type that ends before this one
 * begins, the next one the earliest that begins after it ends.
 */
public class PeriodHelper {

    /**
     * Entity number shared by the cache load and by every query below.
     */
    private static final String PERIOD = "bd_period";

    private PeriodHelper() {
    }

    /** The period, or null when the id is empty or unknown. */
    public static DynamicObject getPeriod(Long periodId) {
        // The empty check comes first, so the cache is never asked for an empty or zero id and
        // such ids fall into the same null path as unknown ones.
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(periodId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(periodId, PERIOD);
    }

    /** The previous period's id, or 0 when there is none. */
    public static Long getPrePeriodId(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        if (period == null) {
            return 0L;
        }
        // Keeps periods that end before this one begins, newest begin date first, so row 0 is the
        // closest earlier period; a period that overlaps this one is never chosen.
        return firstId(new QFilter("enddate", "<", period.getDate("begindate")).and(samePeriodType(period)), "begindate desc");
    }

    /** The next period's id, or 0 when there is none. */
    public static Long getNextPeriodId(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        if (period == null) {
            return 0L;
        }
        // Mirror of the previous search: periods that begin after this one ends, earliest first,
        // so row 0 is the closest later period.
        return firstId(new QFilter("begindate", ">", period.getDate("enddate")).and(samePeriodType(period)), "begindate asc");
    }

    public static Date getPeriodBeginDate(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        return period == null ? null : period.getDate("begindate");
    }

    public static Date getPeriodEndDate(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        return period == null ? null : period.getDate("enddate");
    }

    /** Keys "begindate" and "enddate"; both null for a null period. */
    public static Map<String, Date> getPeriodBeginDateAndEndDate(DynamicObject period) {
        Map<String, Date> dateMap = new HashMap<>(4);
        dateMap.put("begindate", period == null ? null : period.getDate("begindate"));
        dateMap.put("enddate", period == null ? null : period.getDate("enddate"));
        return dateMap;
    }

    /**
     * True for the first period of its fiscal year (no period of the same year and type begins
     * earlier); false for an empty or unknown id. Year-to-date figures restart in such a period.
     */
    public static boolean isFirstPeriod(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        if (period == null) {
            return false;
        }
        // The year is taken from the period's own periodyear field, not from its dates; any
        // same-year, same-type period that begins earlier makes exists true, and the result is its
        // negation.
        QFilter filter = new QFilter("periodyear", "=", period.get("periodyear"));
        filter.and("begindate", "<", period.getDate("begindate"));
        filter.and(samePeriodType(period));
        return !QueryServiceHelper.exists(PERIOD, filter.toArray());
    }

    private static QFilter samePeriodType(DynamicObject period) {
        DynamicObject type = period.getDynamicObject("periodtype");
        // A period without a type yields a filter on a null value rather than dropping the type
        // condition.
        return new QFilter("periodtype", "=", type == null ? null : type.getPkValue());
    }

    private static Long firstId(QFilter filter, String orderBy) {
        // Only row 0's id is read, so the caller's orderBy alone decides which period wins; a null
        // or empty result gives 0, the same "none" value the neighbour methods use.
        DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD, "id,begindate", filter.toArray(), orderBy);
        if (rows == null || rows.isEmpty()) {
            return 0L;
        }
        return rows.get(0).getLong("id");
    }
}
