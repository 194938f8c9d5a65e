/*
 * Calculates account 2001 for period 202506 before each test, then runs the product summary cost
 * query service with group standard 5500 and top group P. Each returned row is flattened into one
 * string of period, cost centre name, group number, quantity, price, amount and one column for
 * each range key. The tests compare those strings, covering levels, report contents, groups-only
 * output and splitting by profit centre.
 */
package kd.macc.aca.algox.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.costcalc.ActCostCalcEngine;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;

/** J12 on the demo data: group standard 5500, P > P01 (SF-001), P > P02 > P0201 (FG-001). */
public class ProSumCostQueryRptTest {

    @BeforeEach
    void calc() {
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
        new ActCostCalcEngine().actPeriodEndCalc(ActCostCalcArgs.fromJSONString(
            "{\"orgId\":1001,\"costaccount\":2001,\"period\":202506,\"manuOrgId\":1001,\"allinvmatcalout\":false}"));
    }

    /** Rows as "costcentername group: qty price amount range..." (the element or sub-element columns). */
    static List<String> report(String content, boolean byElement, int level, boolean onlyGroups) {
        return report(content, byElement, level, onlyGroups, false);
    }

    static List<String> report(String content, boolean byElement, int level, boolean onlyGroups, boolean byProfitCenter) {
        Map<String, Object> params = new HashMap<>();
        params.put("isProfitCenterCostAccount", byProfitCenter);
        params.put("onlyMaterialType", onlyGroups);
        params.put("reportcontent", content);
        // Element mode sends "A" and sub-element mode sends "B", and the range keys change to
        // match: 6001 to 6003 for elements, 6101 to 6103 for sub-elements.
        params.put("elementlevel", byElement ? "A" : "B");
        // A TreeSet returns its keys in ascending order, so the range columns always appear in key
        // order, both in the parameters and in the strings built below.
        TreeSet<Long> ranges = new TreeSet<>(byElement ? Arrays.asList(6001L, 6002L, 6003L) : Arrays.asList(6101L, 6102L, 6103L));
        params.put("rangeKeys", ranges);
        params.put("selectElementOrSubIds", null);
        params.put("viewsubitem", false);
        params.put("level", level);
        params.put("orgId", 1001L);
        params.put("materialIds", null);
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("org", "=", 1001L),
            new QFilter("costaccount", "=", 2001L), new QFilter("period", "=", 202506L)));
        List<String> rows = new ArrayList<>();
        for (Row r : new ProSumCostQueryRptAlgoxService().getDataSetResult(filters,
            BusinessDataServiceHelper.loadSingle(5500L, "bd_materialgroupstandard"),
            QueryServiceHelper.query("bd_materialgroup", "id,number,longnumber", new QFilter[] {new QFilter("number", "=", "P")}),
            params)) {
            // Subtotal and total rows end up with the word 小计 or 合计 and a null group number, as
            // the expected strings show.
            StringBuilder s = new StringBuilder(r.getString("period") + " " + r.getString("costcentername") + " "
                + r.getString("materialgroupnumber") + ":");
            for (String f : new String[] {"baseqty", "price", "amount"}) {
                s.append(' ').append(plain(r.getBigDecimal(f)));
            }
            for (Long range : ranges) {
                s.append(' ').append(plain(r.getBigDecimal("range" + range)));
            }
            rows.add(s.toString());
        }
        return rows;
    }

    static String plain(BigDecimal v) {
        // A zero of any scale prints as "0". Other values are rounded half up to two places and
        // then lose trailing zeros, so 66.666 becomes 66.67 and 4640.00 becomes 4640.
        // toPlainString stops stripTrailingZeros from turning 4640 into 4.64E+3.
        return v.signum() == 0 ? "0" : v.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
    }

    @Test
    void sumsCompletedCostPerGroupAtLevelTwoByElement() {
        // Price is amount over quantity, for example 8000 / 120 = 66.67, and the three element
        // columns add up to the amount, for example 3200 + 960 + 480 = 4640.
        assertEquals(Arrays.asList(
            "2025 period 6 Welding shop P01: 80 58 4640 3200 960 480",
            "2025 period 6 Welding shop小计 null: 80 58 4640 3200 960 480",
            "2025 period 6 Assembly shop P02: 40 84 3360 2400 640 320",
            "2025 period 6 Assembly shop小计 null: 40 84 3360 2400 640 320",
            "2025 period 6小计 null null: 120 66.67 8000 5600 1600 800",
            "合计 null null: 120 66.67 8000 5600 1600 800"), report("A", true, 2, false));
        // by profit centre, with the welding shop's two orders under two profit centres
        for (long[] costObjectAndProfitCenter : new long[][] {{7001L, 1001L}, {7002L, 1002L}}) {
            // This gives the welding shop's two cost objects different profit centres. Its 80
            // units and 4640 then split into 20 at 1340, a price of 67, and 60 at 3300, a price of
            // 55. The grand total stays at 120 units and 8000.
            DynamicObject costObject = BusinessDataServiceHelper.loadSingle(costObjectAndProfitCenter[0], "cad_costobject");
            costObject.set("profitcenter", costObjectAndProfitCenter[1]);
            SaveServiceHelper.save(new DynamicObject[] {costObject});
        }
        // each cost centre subtotal (and each profit centre subtotal, named in a column not shown) sums its own profit centre
        assertEquals(Arrays.asList(
            "2025 period 6 Assembly shop P02: 40 84 3360 2400 640 320",
            "2025 period 6 Assembly shop小计 null: 40 84 3360 2400 640 320",
            "2025 period 6 null null: 40 84 3360 2400 640 320",
            "2025 period 6 Welding shop P01: 20 67 1340 800 360 180",
            "2025 period 6 Welding shop小计 null: 20 67 1340 800 360 180",
            "2025 period 6 null null: 20 67 1340 800 360 180",
            "2025 period 6 Welding shop P01: 60 55 3300 2400 600 300",
            "2025 period 6 Welding shop小计 null: 60 55 3300 2400 600 300",
            "2025 period 6 null null: 60 55 3300 2400 600 300",
            "2025 period 6小计 null null: 120 66.67 8000 5600 1600 800",
            "合计 null null: 120 66.67 8000 5600 1600 800"), report("A", true, 2, false, true));
    }

    @Test
    void levelContentAndSubElementOptions() {
        // level 3 keeps the leaf P01 and goes down to P0201; content G is the period-end work in progress
        List<String> rows = report("G", false, 3, false);
        // Content G is the period-end work in progress.
        assertEquals("2025 period 6 Welding shop P01: 40 55 2200 1600 400 200", rows.get(0));
        assertEquals("2025 period 6 Assembly shop P0201: 10 84 840 600 160 80", rows.get(2));
        // level 1, groups only: one row per cost centre under P; content D is the period's input (CO-2505-001 adds 300)
        rows = report("D", true, 1, true);
        // With content D, the welding shop's input at level 1 is 5800, which is 1160 more than the
        // 4640 completed shown at level 2.
        assertEquals("2025 period 6 Welding shop P: 100 58 5800 4000 1200 600", rows.get(0));
        assertEquals("2025 period 6 Assembly shop P: 50 84 4200 3000 800 400", rows.get(2));
    }
}
