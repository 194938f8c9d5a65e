// Stand-in for another application's service fi/cal CostRecordCostUpdateService (cost-record update by sub-element), called through DispatchServiceHelper.invokeBizService.
// Writes the inbound cost that the caller hands over into the cost records (cal_costrecord_subentity) of the store;
// balances are not kept here, so isupdatebal changes nothing.
package kd.bos.servicehelper.dispatch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostRecordCostUpdateService {

    /**
     * updateCostByCostSubElement([{costaccount, bizbillentryid, costinfo: [{costsubelement, outsourcetype, cost}]}],
     * {isupdatebal}): each entry gets one sub-element row per sub-element and their sum as its cost. The map names
     * the entries that were not found; an empty map means success.
     */
    @SuppressWarnings("unchecked")
    public static Object updateCostByCostSubElement(Object[] args) {
        Map<String, Object> failed = new HashMap<>();
        for (Map<String, Object> param : (List<Map<String, Object>>) args[0]) {
            int priceScale = CalculateOutService.precision(param.get("costaccount")).getInt("priceprecision");
            Long entryId = (Long) param.get("bizbillentryid");
            DynamicObject[] bills = BusinessDataServiceHelper.load("cal_costrecord_subentity", "id", new QFilter[] {
                    new QFilter("costaccount", "=", param.get("costaccount")),
                    new QFilter("entry.bizbillentryid", "=", entryId)});
            DynamicObject entry = null;
            for (DynamicObject bill : bills) {
                for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                    if (entry == null && entryId.equals(row.getLong("bizbillentryid"))) {
                        entry = row;
                    }
                }
            }
            if (entry == null) {
                failed.put(String.valueOf(entryId), "no cost record entry of bizbillentryid " + entryId);
                continue;
            }
            Map<Long, BigDecimal> costs = new LinkedHashMap<>();
            for (Map<String, Object> info : (List<Map<String, Object>>) param.get("costinfo")) {
                BigDecimal cost = info.get("cost") == null ? BigDecimal.ZERO : (BigDecimal) info.get("cost");
                costs.merge((Long) info.get("costsubelement"), cost, BigDecimal::add);
            }
            BigDecimal qty = entry.getBigDecimal("baseqty");
            BigDecimal total = BigDecimal.ZERO;
            DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentrycostelement");
            subs.clear();
            for (Map.Entry<Long, BigDecimal> cost : costs.entrySet()) {
                DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                        new QFilter[] {new QFilter("subelement", "=", cost.getKey())});
                DynamicObject sub = subs.addNew();
                sub.set("costsubelement", cost.getKey());
                sub.set("costelement", detail == null ? 0L : detail.getLong("element"));
                sub.set("sub_actualcost", cost.getValue());
                sub.set("sub_unitactualcost", unit(cost.getValue(), qty, priceScale));
                total = total.add(cost.getValue());
            }
            entry.set("actualcost", total);
            entry.set("unitactualcost", unit(total, qty, priceScale));
            SaveServiceHelper.save(new DynamicObject[] {(DynamicObject) entry.getParent()});
        }
        return failed;
    }

    private static BigDecimal unit(BigDecimal cost, BigDecimal qty, int priceScale) {
        return qty == null || qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, priceScale, RoundingMode.HALF_UP);
    }
}
