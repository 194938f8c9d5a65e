/*
 * Starts material allocation from a collection. The option names the cost accounts and the org,
 * and the order lines are turned into cost object ids. Each account is loaded into a parameter map
 * with its org, currency, cost type and current period. The list of maps goes to
 * AcaMatAllocHelper.toAlloc together with the collection parameters, and its result is passed
 * back.
 */
package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;

import net.sf.json.JSONArray;

/**
 * Automatic import of material-consumption collections into material allocation bills for the
 * production-order lines of a real-time collection.
 */
public class MatAllocImportHelper {

    private static final Log logger = LogFactory.getLog(MatAllocImportHelper.class);
    /** Cost type used when a cost account has none (the same fallback as the manual import). */
    private static final Long ACA_COST_TYPE_ID = 957770985921275904L;

    private MatAllocImportHelper() {
    }

    /**
     * Imports and allocates the collections of the given order lines (all collections of the
     * account's current period when no line is given) for each cost account of the option
     * ("accounts": JSON array of ids; "orgId"). collectParamMap (startDate, endDate, matCostType) is
     * handed to the import. Returns the allocation result, or null when no account applies.
     */
    public static Object importByWIP(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, OperateOption op) {
        List<Long> accountIds = new ArrayList<>(4);
        // A null option leaves no accounts and returns null below, so op is not null by the time
        // the org is read.
        String accounts = op == null ? null : op.getVariableValue("accounts");
        if (StringUtils.isNotEmpty(accounts)) {
            // Each element is turned to text and parsed, so 123 and "123" both work; a non-numeric
            // element throws.
            for (Object id : JSONArray.fromObject(accounts)) {
                accountIds.add(Long.valueOf(String.valueOf(id)));
            }
        }
        if (accountIds.isEmpty()) {
            return null;
        }
        String orgStr = op.getVariableValue("orgId");
        Long orgId = StringUtils.isEmpty(orgStr) ? null : Long.valueOf(orgStr);

        // Stays null when no order line is given, which the import reads as the whole current
        // period.
        List<Long> costObjectIds = null;
        if (mftOrderEntryIds != null && !mftOrderEntryIds.isEmpty()) {
            costObjectIds = new ArrayList<>(mftOrderEntryIds.size());
            QFilter filter = new QFilter("probill", "in", mftOrderEntryIds);
            // Cost objects are matched to order lines through their probill field; a line without
            // a cost object adds nothing.
            for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "id", new QFilter[]{filter})) {
                costObjectIds.add(row.getLong("id"));
            }
        }

        String selectFields = "id AS costaccount,number AS costaccountnum,calorg AS org,costtype AS costtype,calpolicy.currency.id AS currency";
        List<Map<String, Object>> costaccountList = new ArrayList<>(accountIds.size());
        for (DynamicObject data : QueryServiceHelper.query("cal_bd_costaccount", selectFields,
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            Long costaccountId = data.getLong("costaccount");
            Long accountOrg = data.getLong("org");
            // A mismatched org is only logged, and the account's own org is still used.
            if (orgId != null && accountOrg != null && accountOrg != 0L && !orgId.equals(accountOrg)) {
                logger.info("importByWIP: cost account {} belongs to org {}, not {}", costaccountId, accountOrg, orgId);
            }
            // The option's org is only a fallback: an account org of 0 or null with an option org
            // of 7 gives 7.
            Long org = accountOrg == null || accountOrg == 0L ? orgId : accountOrg;
            Map<String, Object> costaccountMap = new HashMap<>(16);
            costaccountMap.put("org", org);
            costaccountMap.put("appnum", "aca");
            costaccountMap.put("costaccountnum", data.getString("costaccountnum"));
            costaccountMap.put("costaccountId", costaccountId);
            costaccountMap.put("currencyId", data.getLong("currency"));
            // A cost account without a cost type takes the fixed fallback type.
            costaccountMap.put("costtypeId", data.getLong("costtype") == 0L ? ACA_COST_TYPE_ID : data.getLong("costtype"));
            // The period is null when the org has no control row for the account.
            costaccountMap.put("currentperiodId", getCurrentPeriod(org, costaccountId));
            // The same list instance goes into every account's map.
            costaccountMap.put("costObjectList", costObjectIds);
            costaccountList.add(costaccountMap);
        }
        // None of the ids matched a cost account.
        if (costaccountList.isEmpty()) {
            return null;
        }
        return AcaMatAllocHelper.toAlloc(costaccountList, null, collectParamMap);
    }

    private static Long getCurrentPeriod(Long orgId, Long costaccountId) {
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        // queryOne returns a single row; when no row exists, the period is null.
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.currentperiod AS currentperiod",
                new QFilter[]{orgQF, costaccountQF});
        return row == null ? null : row.getLong("currentperiod");
    }
}
