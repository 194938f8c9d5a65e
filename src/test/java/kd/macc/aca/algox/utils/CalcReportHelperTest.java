/*
 * Checks CalcReportHelper on the in-memory store. One test builds a calc report from a data model,
 * writes two check results and a failed step to its entry rows, and counts the distinct cost
 * objects and cost centers of its calc results. The other test builds a cost-reduction report from
 * a JSON param.
 */
package kd.macc.aca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.MapDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.costcalc.ActCostCalcEngine;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.enums.CalcReportResultEnum;

import net.sf.json.JSONObject;

/** J13: the calc-report bookkeeping on the store. */
public class CalcReportHelperTest {

    /**
     * Runs the period-end check for one item on org 1001, cost account 2001 and period 202506, and
     * returns the id of the stored check result; the item must be added to the args before the
     * engine runs.
     */
    static Long checkResult(long checkItem) {
        ActCostCalcArgs args = ActCostCalcArgs.fromJSONString("{\"orgId\":1001,\"costaccount\":2001,\"period\":202506}");
        args.getCheckItemList().add(checkItem);
        return new ActCostCalcEngine().actPeriodEndCalcCheck(args).getCheckResultId();
    }

    /**
     * Saves one aca_calcresult row under a report id; these are the rows that getSucByCalcReportId
     * counts.
     */
    static void saveCalcResult(Long calcReportId, long costObject, long costCenter) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("aca_calcresult");
        row.set("calcreport", calcReportId);
        row.set("costobject", costObject);
        row.set("costcenter", costCenter);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    @Test
    void reportGetsCheckAndStepEntriesAndCountsItsResults() {
        // Both tests clear, set the demo context and load data in this order, so neither relies on
        // rows the other saved, whatever order JUnit runs them in.
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
        MapDataModel model = new MapDataModel();
        model.setValue("org", BusinessDataServiceHelper.loadSingle(1001L, "bos_org"));
        model.setValue("costaccount", BusinessDataServiceHelper.loadSingle(2001L, "cal_bd_costaccount"));
        model.setValue("period", BusinessDataServiceHelper.loadSingle(202506L, "bd_period"));
        Long reportId = CalcReportHelper.initCalcReport(100001L, model, "2");
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "aca_calcreport");
        assertEquals(2001L, report.getLong("costaccount"));
        assertEquals(202506L, report.getLong("period"));
        assertFalse(report.getString("billno").isEmpty());

        Date start = new Date();
        Long failed = checkResult(1108L);
        CalcReportHelper.updateCheckResult(reportId, 1, "nested issue", start, failed);
        CalcReportHelper.updateCheckResult(reportId, 2, "side products", start, checkResult(1101L));
        // Passed with sequence 0, the failed step is expected as the third entry with seq 3. Its
        // description should hold this class's name, which the exception's stack trace carries
        // because the exception is created here.
        CalcReportHelper.updateCalcReport(reportId, 0, "calculation", start, CalcReportResultEnum.CALCREPORT_FAIL,
                new IllegalStateException("broken"));
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(reportId, "aca_calcreport")
                .getDynamicObjectCollection("entryentity");
        // Item 1108 is expected to give result 2 with its check-result id in the param JSON, and
        // item 1101 to give result 1.
        assertEquals("2", entries.get(0).getString("result"));
        assertEquals(String.valueOf(failed), JSONObject.fromObject(entries.get(0).getString("param"))
                .getString("checkResultId"));
        assertEquals("1", entries.get(1).getString("result"));
        assertEquals(3, entries.get(2).getInt("seq"));
        assertEquals("3", entries.get(2).getString("result"));
        assertTrue(entries.get(2).getString("checkdesc").contains("CalcReportHelperTest"));

        saveCalcResult(reportId, 7001L, 4001L);
        saveCalcResult(reportId, 7002L, 4001L);
        saveCalcResult(reportId, 7002L, 4001L);
        // Counted for this report only: cost objects 7001, 7002, 7002 give 2 and cost center 4001
        // gives 1; if the row under reportId + 1 were counted, the counts would be 3 and 2.
        saveCalcResult(reportId + 1, 7003L, 4002L);
        Map<String, Integer> expected = new HashMap<>();
        expected.put("costobject", 2);
        expected.put("costcenter", 1);
        assertEquals(expected, CalcReportHelper.getSucByCalcReportId(reportId));
    }

    @Test
    void costReductReportWithoutManuOrg() {
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
        JSONObject param = JSONObject.fromObject(
                "{\"currency\":1,\"calOrgId\":1001,\"costAccountId\":2001,\"periodId\":202506}");
        DynamicObject report = BusinessDataServiceHelper.loadSingle(
                CalcReportHelper.initCostReductReport(100001L, param), "sca_reductreport");
        // The param names no production org, so prdorg is expected to read back as 0.
        assertEquals("Period-end actual cost calculation", report.getString("taskname"));
        assertEquals(2001L, report.getLong("costaccount"));
        assertEquals(0L, report.getLong("prdorg"));
    }
}
