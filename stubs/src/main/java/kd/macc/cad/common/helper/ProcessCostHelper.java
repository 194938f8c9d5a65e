// Stand-in for the sibling module's kd.macc.cad.common.helper.ProcessCostHelper (process / operation costing).
// Process costing is switched on per cost account by cad_sysparam.processcost. The process structure of a cost object
// is read from the store: each cad_processstructure row is one process (its id is the process entry id) of the
// production order entry that the cost object names (cad_costobject.probill = mftorderentryid), with its cost center
// and operation number. The stand-in keeps no process reports, so it derives the quantities of the period plainly.
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.enums.ProcessCostModeEnum;

/**
 * Process costing is on when a cad_sysparam row of the account has processcost set, and start
 * quantities sum the planned output of each cost object. getProcessInfoMapAddQty first gathers the
 * period's audited completions by process entry and cost object. It then walks each main cost
 * object's processes in oprno order, carrying the unstocked remainder forward. For example, with a
 * start of 100 and 30 stocked at the first of two processes, the first process passes on 70. The
 * second gets 70, stocks 50 in all including completions that name no process, and keeps 20 as its
 * end quantity. matchProcessInfo then picks a process by entry id, or by cost center when no entry
 * is named and the match is not strict.
 */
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

    /**
     * main cost object -> its processes in operation-number order, with the quantities of the period; a cost object
     * without process structure gets no entry. The first process takes the cost object's start quantity (startQtyMap),
     * every later one what the one before passed on. A process stocks the period's completions (cad_factnedoutputbill)
     * that name its process entry (the last process also those naming none) and passes the rest on; the last process
     * keeps what it does not stock as closing WIP. costobjectQty: cost object -> [passed on, stocked].
     */
    public static Map<Long, List<ProcessStructInfo>> getProcessInfoMapAddQty(ProcessInCalcParam param,
            Set<Long> mainCostObjectIds, Set<Long> allCostObjectIds, Map<Long, BigDecimal> startQtyMap,
            Object unused) {
        Map<Long, List<ProcessStructInfo>> result = new HashMap<>();
        if (mainCostObjectIds == null || mainCostObjectIds.isEmpty()) {
            return result;
        }
        Set<Long> costObjects = new HashSet<>(mainCostObjectIds);
        if (allCostObjectIds != null) {
            costObjects.addAll(allCostObjectIds);
        }
        // process entry id (0: none named) -> cost object -> completed quantity of the period
        Map<Long, Map<Long, BigDecimal>> stocked = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_factnedoutputbill",
                "processentryid, entryentity.costobject costobject, entryentity.qty qty", new QFilter[] {
                    new QFilter("collcostaccount", "=", param.getCostaccountId()), new QFilter("billstatus", "=", "C"),
                    new QFilter("bookdate", ">=", param.getStartDate()), new QFilter("bookdate", "<=", param.getEndDate()),
                    new QFilter("entryentity.costobject", "in", costObjects)})) {
            BigDecimal qty = row.getBigDecimal("qty");
            stocked.computeIfAbsent(row.getLong("processentryid"), k -> new HashMap<>())
                .merge(row.getLong("costobject"), qty == null ? BigDecimal.ZERO : qty, BigDecimal::add);
        }
        for (DynamicObject co : QueryServiceHelper.query("cad_costobject", "id,probill",
                new QFilter[] {new QFilter("id", "in", mainCostObjectIds)})) {
            Long main = co.getLong("id");
            DynamicObjectCollection processes = QueryServiceHelper.query("cad_processstructure", "id,costcenter,oprno",
                new QFilter[] {new QFilter("mftorderentryid", "=", co.getLong("probill"))}, "oprno,id");
            if (processes.isEmpty()) {
                continue;
            }
            List<ProcessStructInfo> infos = new ArrayList<>(processes.size());
            BigDecimal input = startQtyMap == null || startQtyMap.get(main) == null ? BigDecimal.ZERO : startQtyMap.get(main);
            for (int i = 0; i < processes.size(); i++) {
                DynamicObject process = processes.get(i);
                boolean last = i == processes.size() - 1;
                ProcessStructInfo info = new ProcessStructInfo();
                info.setCostobjectId(main);
                info.setCostcenterId(process.getLong("costcenter"));
                info.setProcessentryid(process.getLong("id"));
                info.setOprno(process.getString("oprno"));
                info.setProcessseq(String.valueOf(i + 1));
                Map<Long, BigDecimal> here = new HashMap<>();
                addStocked(here, stocked.get(info.getProcessentryid()), costObjects);
                if (last) {
                    addStocked(here, stocked.get(0L), costObjects);
                }
                BigDecimal total = BigDecimal.ZERO;
                for (BigDecimal qty : here.values()) {
                    total = total.add(qty);
                }
                BigDecimal own = here.containsKey(main) ? here.get(main) : BigDecimal.ZERO;
                BigDecimal passed = last ? BigDecimal.ZERO : input.subtract(total);
                info.setCurrQty(input);
                info.setSumqty(input);
                info.setQualifyqty(passed);
                info.setFactQty(own);
                info.setEndqty(last ? input.subtract(total) : BigDecimal.ZERO);
                info.getCostobjectQty().put(main, new BigDecimal[] {passed, own});
                for (Map.Entry<Long, BigDecimal> e : here.entrySet()) {
                    if (!e.getKey().equals(main)) {
                        info.getCostobjectQty().put(e.getKey(), new BigDecimal[] {BigDecimal.ZERO, e.getValue()});
                    }
                }
                infos.add(info);
                input = passed;
            }
            result.put(main, infos);
        }
        return result;
    }

    private static void addStocked(Map<Long, BigDecimal> into, Map<Long, BigDecimal> from, Set<Long> costObjects) {
        if (from != null) {
            for (Map.Entry<Long, BigDecimal> e : from.entrySet()) {
                if (costObjects.contains(e.getKey())) {
                    into.merge(e.getKey(), e.getValue(), BigDecimal::add);
                }
            }
        }
    }

    /**
     * The process of the list with this process entry and, when strict, this cost center; without strictness a
     * process of the cost center serves when the entry id is empty. Null if none.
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
            if (!noEntry && processEntryId.equals(info.getProcessentryid())) {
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
