package kd.macc.aca.algox.costcalc.common;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;

/**
 * 计划产量利润中心校验工具：计划产量单 → 源单（生产订单）→ 源单上的利润中心。
 */
public class ProfitCenterCheckHelper {

    private static final String ALGO_KEY = "kd.macc.aca.algox.costcalc.common.ProfitCenterCheckHelper";
    /** entities that a cost object's source bill (probill = order entry id) can belong to */
    private static final String[] ORDER_ENTITIES = {"pom_mftorder", "om_mftorder", "prop_mftorder"};

    /**
     * Audited planned output bills of the cost account (or of its org with cost account 0) booked in
     * [startDate, endDate] whose cost object comes from an order. Key: plan bill id → source (order)
     * bill id; value: plan bill id → source entry ids.
     */
    public static Pair<Map<Long, Long>, Map<Long, Set<Long>>> getPlanOutputBillsMap(Long costAccountId, Date startDate,
        Date endDate) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        // bills with cost account 0 belong to every account of the org, so the account's org is kept
        filter.and("accountorg", "=", QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
            new QFilter("id", "=", costAccountId).toArray()).getLong("calorg"));
        filter.and("costaccount", "in", new Long[] {costAccountId, 0L});
        filter.and("bizdate", ">=", startDate);
        filter.and("bizdate", "<=", endDate);
        filter.and("costobject.probill", ">", 0L);
        Map<Long, Set<Long>> plan2Entries = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY + ".plan", "cad_plannedoutputbill",
            "id,costobject.probill probill", filter.toArray(), null)) {
            for (Row row : ds) {
                plan2Entries.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(2)).add(row.getLong("probill"));
            }
        }
        Set<Long> entryIds = new HashSet<>(16);
        plan2Entries.values().forEach(entryIds::addAll);
        Map<Long, Long> entry2Bill = new HashMap<>(16);
        Map<Long, String> ignored = new HashMap<>(16);
        readOrderEntries(new QFilter("treeentryentity.id", "in", entryIds), entry2Bill, ignored, null);
        Map<Long, Long> plan2Bill = new HashMap<>(16);
        Map<Long, Set<Long>> plan2SrcEntries = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> e : plan2Entries.entrySet()) {
            for (Long entryId : e.getValue()) {
                Long billId = entry2Bill.get(entryId);
                if (billId != null) {
                    plan2Bill.put(e.getKey(), billId);
                    plan2SrcEntries.computeIfAbsent(e.getKey(), k -> new HashSet<>(2)).add(entryId);
                }
            }
        }
        return new Pair<>(plan2Bill, plan2SrcEntries);
    }

    /**
     * Profit centers carried by the entries of the given source bills (source bill id → profit
     * centers); fills entryId2BillNo with source entry id → source bill number.
     */
    public static Map<Long, Set<Long>> getProBillProfitCenterMap(Set<Long> proBills, Date startDate, Date endDate,
        Map<Long, String> entryId2BillNo) {
        Map<Long, Set<Long>> bill2ProfitCenter = new HashMap<>(16);
        if (proBills == null || proBills.isEmpty()) {
            return bill2ProfitCenter;
        }
        readOrderEntries(new QFilter("id", "in", proBills), new HashMap<>(16), entryId2BillNo, bill2ProfitCenter);
        return bill2ProfitCenter;
    }

    /**
     * Plan bills whose profit center (that of their cost object) is not among the profit centers of
     * their source bill: plan bill id → the missing profit centers.
     */
    public static Map<Long, Set<Long>> validateProfitCenterExistInPlanOutputBill(Map<Long, Long> plan2SrcBill,
        Map<Long, Set<Long>> plan2SrcEntries, Map<Long, Set<Long>> src2ProfitCenter) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (plan2SrcBill == null || plan2SrcBill.isEmpty()) {
            return result;
        }
        for (Row row : queryPlanBills(plan2SrcBill.keySet())) {
            Long planId = row.getLong("id");
            Long profitCenter = row.getLong("profitcenter");
            if (profitCenter == null || profitCenter == 0L) {
                continue;
            }
            Set<Long> srcProfitCenters = src2ProfitCenter == null ? null : src2ProfitCenter.get(plan2SrcBill.get(planId));
            if (srcProfitCenters == null || !srcProfitCenters.contains(profitCenter)) {
                result.computeIfAbsent(planId, k -> new HashSet<>(2)).add(profitCenter);
            }
        }
        return result;
    }

    /**
     * Error lines: plan bill number → (cost center of the plan bill, source bill numbers).
     */
    public static Map<String, Tuple<Long, String>> getErrorMessage(Map<Long, Set<Long>> notExistBillMap,
        Map<Long, Long> plan2SrcBill, Map<Long, Set<Long>> plan2SrcEntries, Map<Long, String> entryId2BillNo) {
        Map<String, Tuple<Long, String>> result = new LinkedHashMap<>(16);
        if (notExistBillMap == null || notExistBillMap.isEmpty()) {
            return result;
        }
        for (Row row : queryPlanBills(notExistBillMap.keySet())) {
            Long planId = row.getLong("id");
            Set<String> srcNos = new TreeSet<>();
            Collection<Long> entries = plan2SrcEntries == null ? null : plan2SrcEntries.get(planId);
            if (entries != null) {
                for (Long entryId : entries) {
                    String no = entryId2BillNo == null ? null : entryId2BillNo.get(entryId);
                    if (no != null) {
                        srcNos.add(no);
                    }
                }
            }
            result.put(row.getString("billno"), new Tuple<>(row.getLong("costcenter"), String.join(",", srcNos)));
        }
        return result;
    }

    /**
     * Cost objects of the given plan bills that have no profit center: cost object id → (cost
     * center, cost object name).
     */
    public static Map<Long, Tuple<Long, String>> validateCostObjectExistProfitCenter(Set<Long> planBillIds) {
        Map<Long, Tuple<Long, String>> result = new LinkedHashMap<>(16);
        if (planBillIds == null || planBillIds.isEmpty()) {
            return result;
        }
        for (Row row : queryPlanBills(planBillIds)) {
            Long profitCenter = row.getLong("profitcenter");
            if (profitCenter == null || profitCenter == 0L) {
                result.put(row.getLong("costobject"), new Tuple<>(row.getLong("costcenter"), row.getString("costobjectname")));
            }
        }
        return result;
    }

    private static DataSet queryPlanBills(Set<Long> planBillIds) {
        return QueryServiceHelper.queryDataSet(ALGO_KEY + ".planInfo", "cad_plannedoutputbill",
            "id,billno,costobject,costobject.name costobjectname,costobject.costcenter costcenter,"
                + "costobject.profitcenter profitcenter",
            new QFilter("id", "in", planBillIds).toArray(), null);
    }

    /** Reads order entries of the three order entities. */
    private static void readOrderEntries(QFilter filter, Map<Long, Long> entry2Bill, Map<Long, String> entry2BillNo,
        Map<Long, Set<Long>> bill2ProfitCenter) {
        String select = "id,billno,treeentryentity.id entryid"
            + (bill2ProfitCenter == null ? "" : ",treeentryentity.profitcenter profitcenter");
        for (String entity : ORDER_ENTITIES) {
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY + ".order", entity, select, filter.toArray(), null)) {
                for (Row row : ds) {
                    Long billId = row.getLong("id");
                    Long entryId = row.getLong("entryid");
                    entry2Bill.put(entryId, billId);
                    entry2BillNo.put(entryId, row.getString("billno"));
                    if (bill2ProfitCenter != null) {
                        Set<Long> pcs = bill2ProfitCenter.computeIfAbsent(billId, k -> new HashSet<>(2));
                        Long pc = row.getLong("profitcenter");
                        if (pc != null && pc != 0L) {
                            pcs.add(pc);
                        }
                    }
                }
            }
        }
    }
}
