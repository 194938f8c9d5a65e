// Stand-in for the sibling module's kd.macc.cad.common.helper.ProcessCostHelper (process / operation costing).
// Process costing is switched on per cost account by cad_sysparam.processcost. The process structures (the
// operations of a production order with their quantities) are not kept in the stand-in store (cad_processstructure
// holds only its order link), so no cost object gets a process structure and the callers fall back to order costing.
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.enums.ProcessCostModeEnum;

public class ProcessCostHelper {

    public static ProcessCostModeEnum getProcessCostType(Long costAccountId) {
        return isEnableProcessCost(costAccountId == null ? 0L : costAccountId) ? ProcessCostModeEnum.process
            : ProcessCostModeEnum.none;
    }

    public static boolean isEnableProcessCost(long costAccountId) {
        return QueryServiceHelper.exists("cad_sysparam", new QFilter[] {new QFilter("costaccount", "=", costAccountId),
            new QFilter("processcost", "=", Boolean.TRUE)});
    }

    /** cost object -> start quantity: its planned output quantity (cad_plannedoutputbill). */
    public static Map<Long, BigDecimal> getCostobjectStartQtyMap(ProcessInCalcParam param, Set<Long> costObjectIds) {
        Map<Long, BigDecimal> result = new HashMap<>();
        if (costObjectIds == null || costObjectIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_plannedoutputbill", "costobject,qty",
                new QFilter[] {new QFilter("costobject", "in", costObjectIds)})) {
            BigDecimal qty = row.getBigDecimal("qty");
            result.merge(row.getLong("costobject"), qty == null ? BigDecimal.ZERO : qty, BigDecimal::add);
        }
        return result;
    }

    /** main cost object -> its processes with quantities; empty: the stand-in store keeps no process structures. */
    public static Map<Long, List<ProcessStructInfo>> getProcessInfoMapAddQty(ProcessInCalcParam param,
            Set<Long> mainCostObjectIds, Set<Long> allCostObjectIds, Map<Long, BigDecimal> startQtyMap,
            Object unused) {
        return new HashMap<>();
    }

    /**
     * The process of the list with this process entry (own id or a related one) and, when strict, this cost
     * center; without strictness a process of the cost center serves when the entry id is empty. Null if none.
     */
    public static ProcessStructInfo matchProcessInfo(Long costCenterId, Long processEntryId,
            List<ProcessStructInfo> infos, boolean strict) {
        if (infos == null) {
            return null;
        }
        boolean noEntry = processEntryId == null || processEntryId == 0L;
        for (ProcessStructInfo info : infos) {
            boolean sameCenter = costCenterId == null || costCenterId.equals(info.getCostcenterId());
            if (strict && !sameCenter) {
                continue;
            }
            if (!noEntry && (processEntryId.equals(info.getProcessentryid())
                    || (info.getRelaProcessIds() != null && info.getRelaProcessIds().contains(processEntryId)))) {
                return info;
            }
            if (noEntry && !strict && sameCenter) {
                return info;
            }
        }
        return null;
    }

    public static ProcessStructInfo matchProcessInfo(Long costObjectId, Long costCenterId, Long processEntryId,
            Map<Long, List<ProcessStructInfo>> infoMap, boolean strict) {
        return infoMap == null ? null : matchProcessInfo(costCenterId, processEntryId, infoMap.get(costObjectId), strict);
    }
}
