/*
 * Tests the real-time cost calculation of cost account 2001 on the demo data. Two tests run the
 * whole engine: one for a window that holds audited completions, where the planned fees and the
 * period-end completed quantities are checked, and one for an empty window, which must fail and
 * write a log. `collect` runs only the initialise and collect actions on a context built by hand,
 * so the windows and cost objects they derive can be compared as one formatted string.
 */
package kd.macc.aca.algox.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.costcalc.ActCalcTaskType;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActCostCalcEngine;
import kd.macc.aca.algox.costcalc.ActCostCalcResultManager;
import kd.macc.aca.algox.realtime.action.RealTimeCollectAction;
import kd.macc.aca.algox.realtime.action.RealTimeInitializeAction;

/** J3: the real-time cost calculation on the demo data and the collection window it rests on. */
public class RealTimeCalcTest {

    /**
     * Filters on the account and period, shared by all queries of results, fees and existence
     * checks.
     */
    private static final QFilter[] PERIOD = {new QFilter("costaccount", "=", 2001L), new QFilter("period", "=", 202506L)};

    @BeforeEach
    void load() {
        // Reloads the data before every test, because every engine run writes results, fees or
        // logs.
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
    }

    /**
     * Type "1" takes the given dates; when `start` is null no dates go into the JSON, and `end` is
     * ignored.
     */
    static RealTimeCostCalcArgs args(String type, String start, String end) {
        return RealTimeCostCalcArgs.fromJSONString("{\"orgId\":1001,\"costAccountId\":2001,\"type\":\"" + type + "\""
                + (start == null ? "" : ",\"startDate\":\"" + start + "\",\"endDate\":\"" + end + "\"") + "}");
    }

    @Test
    void demoWindowCalculatesTheCompletedCostObjects() {
        RealTimeCostCalcArgs args = args("1", "2025-06-01 00:00:00", "2025-06-25 00:00:00");
        RealTimeCostCalcResult result = new ActCostCalcEngine().actRealTimeCalc(args);
        assertTrue(result.isSuccess(), String.valueOf(result));
        // audited completions FC-2506-001 (06-08) and -002 (06-20); FC-2506-003 (06-28) is outside
        assertEquals(new HashSet<>(Arrays.asList(7001L, 7002L)), args.getCalcCostObjectSet());
        // planned fee = completed qty x rate (element E03 5.5 and attached E02 3) of cost centre 4001
        Map<Long, BigDecimal> fees = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("aca_mfgplanfeeresult", "costobject, amount", PERIOD)) {
            fees.merge(row.getLong("costobject"), row.getBigDecimal("amount"), BigDecimal::add);
        }
        // With 20 completed and a rate of 5.5 + 3 = 8.5, the fee is 20 x 8.5 = 170; for 60
        // completed it is 60 x 8.5 = 510; `compareTo` is used so the scale of the amount does not
        // matter.
        assertEquals(0, new BigDecimal("170").compareTo(fees.get(7001L)));
        assertEquals(0, new BigDecimal("510").compareTo(fees.get(7002L)));
        // Only the two cost objects completed inside the window receive planned fees.
        assertEquals(2, fees.size());
        // the period-end calculation up to the window end: completed quantities of the product rows
        Map<Long, BigDecimal> completed = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("aca_calcresult",
                "costobject, entryentity.element element, entryentity.currcomqty currcomqty", PERIOD)) {
            // The product rows are the ones with element 0; their completed quantity is kept per
            // cost object.
            if (row.getLong("element") == 0L) {
                completed.put(row.getLong("costobject"), row.getBigDecimal("currcomqty"));
            }
        }
        assertEquals(0, new BigDecimal("20").compareTo(completed.get(7001L)));
        assertEquals(0, new BigDecimal("60").compareTo(completed.get(7002L)));
        // Cost object 7003 is still calculated, but its completion falls after the window end, so
        // its quantity is zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(completed.get(7003L)));
    }

    @Test
    void windowWithoutCostObjectsEndsWithTheLogMessage() {
        // The window holds no audited completion (-002 is on 06-20 and -003 on 06-28), so no cost
        // object qualifies.
        RealTimeCostCalcArgs args = args("1", "2025-06-21 00:00:00", "2025-06-25 00:00:00");
        RealTimeCostCalcResult result = new ActCostCalcEngine().actRealTimeCalc(args);
        String message = "本次计算范围内未找到符合条件的成本核算对象。";
        assertFalse(result.isSuccess());
        assertEquals(message, result.getErrorTip());
        DynamicObject log = QueryServiceHelper.queryOne("aca_calcreportdetail",
                "entryentity.checkdetail checkdetail, entryentity.status status",
                new QFilter[] {new QFilter("id", "=", result.getCalcLogId())});
        assertEquals(message, log.getString("checkdetail"));
        // The message also goes into the calculation log with status "2", and no calculation
        // result is written.
        assertEquals("2", log.getString("status"));
        assertFalse(QueryServiceHelper.exists("aca_calcresult", PERIOD));
    }

    /** Runs initialisation and collection only; returns "collection window | calculation window | cost objects". */
    static String collect(RealTimeCostCalcArgs args) {
        // Builds the context by hand and gives both actions the same context and result manager;
        // they run in this order, initialise and then collect, and the collect step fills the
        // dates and cost objects of `args`.
        ActCostCalcContext context = new ActCostCalcContext();
        context.setRealTimeInputArgs(args);
        context.setTaskType(ActCalcTaskType.RealTimeCalc);
        ActCostCalcResultManager resultManager = new ActCostCalcResultManager();
        for (kd.macc.aca.algox.costcalc.action.AbstractActCalcAction action
                : Arrays.asList(new RealTimeInitializeAction(), new RealTimeCollectAction())) {
            action.setContext(context);
            action.setResultManager(resultManager);
            action.execute();
        }
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");
        // The TreeSet sorts the cost object ids so the expected string is stable.
        return f.format(args.getColStartDate()) + " - " + f.format(args.getColEndDate()) + " | "
                + f.format(args.getStartDate()) + " - " + f.format(args.getEndDate()) + " | "
                + new java.util.TreeSet<>(args.getCalcCostObjectSet());
    }

    @Test
    void scheduledWindowVersusGivenWindow() {
        // "1": the given window, kept inside the period; calculation from the period begin
        assertEquals("06-05 00:00 - 06-25 00:00 | 06-01 00:00 - 06-25 00:00 | [7001, 7002]",
                collect(args("1", "2025-06-05 00:00:00", "2025-06-25 00:00:00")));
        // A window wider than the period is cut to 06-01 to 06-30, and all five cost objects are
        // collected.
        assertEquals("06-01 00:00 - 06-30 00:00 | 06-01 00:00 - 06-30 00:00 | [7001, 7002, 7003, 7004, 7005]",
                collect(args("1", "2025-05-20 00:00:00", "2025-07-10 00:00:00")));
        // "0": from the day of the last successful scheme run (06-15 10:30) up to now, capped at the period end
        assertEquals("06-15 00:00 - 06-30 00:00 | 06-01 00:00 - 06-30 00:00 | [7002, 7003, 7004, 7005]",
                collect(args("0", null, null)));
        // "0" recalculation: the whole period
        RealTimeCostCalcArgs reCalc = args("0", null, null);
        // Setting recalculation moves the collection start back to the period begin, so all five
        // cost objects are collected again.
        reCalc.setReCalc(true);
        assertEquals("06-01 00:00 - 06-30 00:00 | 06-01 00:00 - 06-30 00:00 | [7001, 7002, 7003, 7004, 7005]", collect(reCalc));
    }
}
