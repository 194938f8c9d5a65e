// Stand-in for another application's service fi/calx CalculateOutService (out-bound cost calculation of inventory accounting), called through DispatchServiceHelper.invokeBizService.
// Prices the out-bound cost records (cal_costrecord_subentity) of the store at the weighted average of the
// material's audited in-bound records in the cost account's current period; balances are not kept here.
package kd.bos.servicehelper.dispatch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalculateOutService {

    /**
     * calculateOutForResult(commonParam, [{costaccount, calscheme, materials}]): for each material with in-bound
     * quantity, unit cost = in-bound cost / in-bound quantity (per sub-element likewise), and each out-bound entry
     * gets its quantity times that unit cost. A material without in-bound quantity keeps its cost.
     */
    @SuppressWarnings("unchecked")
    public static Object calculateOutForResult(Object[] args) {
        Date start = TimeServiceHelper.now();
        for (Map<String, Object> param : (List<Map<String, Object>>) args[1]) {
            Object costAccount = param.get("costaccount");
            DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                    new QFilter[] {new QFilter("entry.costaccount", "=", costAccount)});
            DynamicObject precision = precision(costAccount);
            Collection<Long> materials = (Collection<Long>) param.get("materials");
            DynamicObject[] bills = BusinessDataServiceHelper.load("cal_costrecord_subentity", "id", new QFilter[] {
                    new QFilter("costaccount", "=", costAccount),
                    new QFilter("period", "=", ctrl == null ? 0L : ctrl.getLong("currentperiod")),
                    new QFilter("billstatus", "=", "C"), new QFilter("entry.material", "in", materials)});
            for (Long material : materials) {
                calculateOut(bills, material, precision.getInt("amtprecision"), precision.getInt("priceprecision"));
            }
            SaveServiceHelper.save(bills);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("failMatInfos", new HashMap<Long, Map<String, String>>());
        result.put("startTime", start);
        result.put("endTime", TimeServiceHelper.now());
        return result;
    }

    private static void calculateOut(DynamicObject[] bills, Long material, int scale, int priceScale) {
        BigDecimal inQty = BigDecimal.ZERO;
        BigDecimal inCost = BigDecimal.ZERO;
        // sub-element -> {element, cost}
        Map<Long, Object[]> inSubs = new LinkedHashMap<>();
        List<DynamicObject> outEntries = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                if (!material.equals(entry.getLong("material"))) {
                    continue;
                }
                if ("OUT".equals(bill.getString("calbilltype"))) {
                    outEntries.add(entry);
                } else if ("IN".equals(bill.getString("calbilltype"))) {
                    inQty = inQty.add(amount(entry, "baseqty"));
                    inCost = inCost.add(amount(entry, "actualcost"));
                    for (DynamicObject sub : entry.getDynamicObjectCollection("subentrycostelement")) {
                        Object[] in = inSubs.computeIfAbsent(sub.getLong("costsubelement"),
                                k -> new Object[] {sub.getLong("costelement"), BigDecimal.ZERO});
                        in[1] = ((BigDecimal) in[1]).add(amount(sub, "sub_actualcost"));
                    }
                }
            }
        }
        if (inQty.signum() == 0) {
            return;
        }
        for (DynamicObject entry : outEntries) {
            BigDecimal qty = amount(entry, "baseqty");
            BigDecimal cost = qty.multiply(inCost).divide(inQty, scale, RoundingMode.HALF_UP);
            entry.set("actualcost", cost);
            entry.set("unitactualcost", inCost.divide(inQty, priceScale, RoundingMode.HALF_UP));
            DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentrycostelement");
            subs.clear();
            for (Map.Entry<Long, Object[]> in : inSubs.entrySet()) {
                BigDecimal subCost = (BigDecimal) in.getValue()[1];
                DynamicObject sub = subs.addNew();
                sub.set("costsubelement", in.getKey());
                sub.set("costelement", in.getValue()[0]);
                sub.set("sub_actualcost", qty.multiply(subCost).divide(inQty, scale, RoundingMode.HALF_UP));
                sub.set("sub_unitactualcost", subCost.divide(inQty, priceScale, RoundingMode.HALF_UP));
            }
        }
    }

    /** The amount and price precision of the cost account's currency (through its calculation policy). */
    static DynamicObject precision(Object costAccount) {
        return QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.amtprecision amtprecision,"
                + "calpolicy.currency.priceprecision priceprecision", new QFilter[] {new QFilter("id", "=", costAccount)});
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
