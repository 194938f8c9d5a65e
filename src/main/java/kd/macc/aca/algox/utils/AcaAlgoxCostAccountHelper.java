/*
 * Loads cost accounts, either one by id through the cache or the set an org has started. The
 * enabled set takes two queries: the org's system control rows give account ids, and those ids
 * then select each account's id and number.
 */
package kd.macc.aca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost account (cal_bd_costaccount) look-ups.
 */
public class AcaAlgoxCostAccountHelper {

    private AcaAlgoxCostAccountHelper() {
    }

    /** The cost account, or null. */
    public static DynamicObject getCostAccount(Long costAccountId) {
        // A null or 0 id is answered with null without touching the cache.
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(costAccountId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
    }

    /**
     * The enabled cost accounts of an org: those started for it in the system control entity
     * (cal_sysctrlentity rows of the org with a current period).
     */
    public static DynamicObjectCollection getEnableCostAccountCollection(Long orgId) {
        // A set, so an account listed in several control rows is queried once.
        Set<Long> ids = new HashSet<>(8);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount costaccount,entry.currentperiod currentperiod", new QFilter[]{orgFilter})) {
            // A row counts only when both its account and its current period are set; an account
            // with a 0 period is left out.
            if (row.getLong("costaccount") != 0L && row.getLong("currentperiod") != 0L) {
                ids.add(row.getLong("costaccount"));
            }
        }
        return QueryServiceHelper.query("cal_bd_costaccount", "id,number",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
