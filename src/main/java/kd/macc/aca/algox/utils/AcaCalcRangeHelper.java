/*
 * Collects the cost object ids of a period's calculation range by running one query per source
 * into a single set. The period's begin and end dates bound the dated sources, and the previous
 * period is found through PeriodHelper. The optional manufacturing org is applied to each source
 * through that source's own field.
 */
package kd.macc.aca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 成本计算范围工具。
 */
public class AcaCalcRangeHelper {

    private static final String ALGO_KEY = "kd.macc.aca.algox.utils.AcaCalcRangeHelper";

    /**
     * Cost objects inside the current period's calculation range of an org and cost account: those
     * with audited planned output in the period, a result in the previous period, an audited WIP
     * adjustment in the period, or audited completion in the period. manuOrgId (null or 0 = all)
     * narrows the range to one manufacturing org.
     */
    public static Set<Long> getCalcCurPeriodCostobjectRange(Long orgId, Long costAccountId, Long periodId,
        Long manuOrgId) {
        Set<Long> result = new HashSet<>(64);
        // Only the begin and end dates are loaded; an unknown period yields an empty range rather
        // than a query without dates.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "begindate,enddate");
        if (period == null) {
            return result;
        }
        boolean byManuOrg = manuOrgId != null && manuOrgId != 0L;
        // planned output of the period
        QFilter plan = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_plannedoutputbill");
        plan.and("billstatus", "=", "C");
        plan.and("bizdate", ">=", period.getDate("begindate"));
        plan.and("bizdate", "<=", period.getDate("enddate"));
        if (byManuOrg) {
            plan.and("manuorg", "=", manuOrgId);
        }
        addIds(result, "cad_plannedoutputbill", "costobject", plan);
        // results of the previous period
        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(periodId);
        if (prePeriod != null) {
            QFilter pre = new QFilter("org", "=", orgId);
            pre.and("costaccount", "=", costAccountId);
            pre.and("period", "=", prePeriod.getLong("id"));
            if (byManuOrg) {
                // The result rows are narrowed through their cost object's manufacturing org.
                pre.and("costobject.manuorg", "=", manuOrgId);
            }
            addIds(result, "aca_calcresult", "costobject", pre);
        }
        // audited WIP adjustments of the period
        QFilter adj = new QFilter("org", "=", orgId);
        adj.and("costaccount", "=", costAccountId);
        adj.and("period", "=", periodId);
        adj.and("billstatus", "=", "C");
        if (byManuOrg) {
            adj.and("manuorg", "=", manuOrgId);
        }
        addIds(result, "aca_wipadjustbill", "costobject", adj);
        // audited completion of the period
        QFilter fact = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_factnedoutputbill");
        fact.and("billstatus", "=", "C");
        // Completion is dated by bookdate, while planned output is dated by bizdate.
        fact.and("bookdate", ">=", period.getDate("begindate"));
        fact.and("bookdate", "<=", period.getDate("enddate"));
        if (byManuOrg) {
            fact.and("manuorg", "=", manuOrgId);
        }
        // Completion bills hold cost objects on their entry rows, so each line adds its own id.
        addIds(result, "cad_factnedoutputbill", "entryentity.costobject", fact);
        // Rows with an empty cost object add 0 or null; both are dropped once here at the end.
        result.remove(0L);
        result.remove(null);
        return result;
    }

    private static void addIds(Set<Long> ids, String entity, String field, QFilter filter) {
        // The field is aliased to id so one reader serves both header and entry fields;
        // try-with-resources closes each DataSet after reading.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, entity, field + " id", filter.toArray(), null)) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
    }
}
