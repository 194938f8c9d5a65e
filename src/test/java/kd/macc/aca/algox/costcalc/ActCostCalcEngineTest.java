/*
 * Runs the period-end cost calculation on demo data that is reloaded before each test, then checks
 * what it stored. Each test may first edit stored bills, either through change or by building new
 * ones, and then calls calc with extra JSON members. It then reads finalResults for one cost
 * account and compares each cost object's four amounts with a list built by amounts. The prepared
 * and failedStep helpers make the call the way the wizard does, with a calc report and a task
 * record already in place, so a failure can be read back from the task record's first entry. The
 * last test fixes the ordered action lists for a full run and for a check-only run.
 */
package kd.macc.aca.algox.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.MapDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.constants.TerminalCalcCheck;
import kd.macc.aca.algox.costcalc.action.IActCalcAction;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcResult;
import kd.macc.aca.algox.utils.CalcReportHelper;

/** J1: the period-end calculation on the demo data (order, process and iterative paths) and the rules it rests on. */
public class ActCostCalcEngineTest {

    @BeforeEach
    void load() {
        // Several tests save changes to stored bills, so the data is cleared and loaded again each
        // time; without this, one test's edits would change another test's figures.
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
    }

    static ActCostCalcResult calc(String args) {
        // The argument string is spliced in after allinvmatcalout, inside the braces, so it must
        // start with a comma. For example, ",\"costaccount\":2001" gives
        // {"orgId":1001,"period":202506,"allinvmatcalout":false,"costaccount":2001}, and an empty
        // string leaves only these three members.
        return new ActCostCalcEngine().actPeriodEndCalc(ActCostCalcArgs.fromJSONString(
                "{\"orgId\":1001,\"period\":202506,\"allinvmatcalout\":false" + args + "}"));
    }

    /** cost object billno -> amounts of its final result: opening, current, completed, closing. */
    static Map<String, List<BigDecimal>> finalResults(long costAccountId) {
        Map<String, List<BigDecimal>> result = new HashMap<>();
        // Only entries of type finalResult for the given cost account are read. Rows are keyed by
        // cost object billno, so if two rows share a billno, the last one read wins.
        for (DynamicObject row : QueryServiceHelper.query("aca_calcresult", "costobject.billno co, "
                + "entryentity.pdstartamount s, entryentity.pdcurramount c, entryentity.currcomamount f, entryentity.pdendamount e",
                new QFilter[] {new QFilter("costaccount", "=", costAccountId), new QFilter("entryentity.type", "=", "finalResult")})) {
            List<BigDecimal> amounts = new ArrayList<>();
            // The order s, c, f, e puts opening, current, completed and closing at positions 0 to
            // 3, and every amounts(...) call in the tests must list its values in that order.
            for (String f : new String[] {"s", "c", "f", "e"}) {
                // setScale(2) has no rounding mode, so it throws ArithmeticException if a stored
                // amount has nonzero digits beyond two places. It also makes List.equals work
                // against amounts(), because BigDecimal.equals compares scale as well as value.
                amounts.add(row.getBigDecimal(f).setScale(2));
            }
            // completed cost plus closing WIP equals opening plus current input
            assertEquals(0, amounts.get(0).add(amounts.get(1)).compareTo(amounts.get(2).add(amounts.get(3))));
            // This balance check runs for every final result read, so any test that calls
            // finalResults also checks that opening plus current equals completed plus closing,
            // for example 1040 + 300 = 1340 + 0.
            result.put(row.getString("co"), amounts);
        }
        return result;
    }

    static List<BigDecimal> amounts(double... values) {
        List<BigDecimal> list = new ArrayList<>();
        for (double v : values) {
            // BigDecimal.valueOf goes through Double.toString, so 1040 becomes 1040.0 and then
            // 1040.00 at scale 2, which equals a stored 1040.00 in List.equals.
            list.add(BigDecimal.valueOf(v).setScale(2));
        }
        return list;
    }

    /** Sets a field of the first row of an entry (or of the header when entry is null) of a stored bill. */
    static void change(String entity, long id, String entry, int row, String field, Object value) {
        // When entry is null, the row argument is ignored and the field is set on the bill header.
        // Otherwise row picks the entry line, and index 1 in the wages change below is the second
        // line.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        (entry == null ? bill : bill.getDynamicObjectCollection(entry).get(row)).set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    @Test
    void orderCostingCalculatesLayerByMaterialLevel() {
        // the frame order completes 80 instead of 60 (its in-bill too) at 1500 wages instead of 1000
        change("cad_factnedoutputbill", 8302L, null, 0, "completeqty", 80);
        // The completion bill's header and entry quantities and the matching cost record's baseqty
        // are all raised to 80, so the quantities the calculation reads stay consistent with one
        // another.
        change("cad_factnedoutputbill", 8302L, "entryentity", 0, "qty", 80);
        change("cal_costrecord_subentity", 9602L, "entry", 0, "baseqty", 80);
        change("cad_mfgfeeallocco", 8501L, "entryentity", 1, "allocamt", new BigDecimal("1500"));
        ActCostCalcResult result = calc(",\"costaccount\":2001,\"manuOrgId\":1001");
        // The run must not end with calc status "3".
        assertNotEquals("3", result.getCalcStatus());
        Map<String, List<BigDecimal>> results = finalResults(2001L);
        assertEquals(3, results.size());
        assertEquals(amounts(1040, 300, 1340, 0), results.get("CO-2505-001"));
        // The frame's 6000 splits in the ratio 80 completed to 20 left in progress: 4800 completed
        // and 1200 closing.
        assertEquals(amounts(0, 6000, 4800, 1200), results.get("CO-2506-001"));
        // the cabinet's layer comes after the frame's: its frame issue (without cost in the data) takes 50 frames
        // at the weighted average of the frame completions, 50 x (1340 + 4800) / (20 + 80) = 3070
        assertEquals(0, new BigDecimal("3070").compareTo(
                BusinessDataServiceHelper.loadSingle(8102L, "aca_matalloc").getBigDecimal("useamount")));
        // The cabinet's 4370 splits in the same 80 to 20 ratio: 4370 x 0.8 = 3496 completed and
        // 874 closing.
        assertEquals(amounts(0, 4370, 3496, 874), results.get("CO-2506-002"));
    }

    @Test
    void aCostObjectWhoseOnlyBillIsACompletionOfZeroGetsNoResult() {
        DynamicObject frame = BusinessDataServiceHelper.loadSingle(7002L, "cad_costobject");
        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
        // Every listed field is copied from frame cost object 7002, so the new cost object differs
        // from the frame only in its id and its billno CO-2506-009.
        for (String f : new String[] {"org", "costaccount", "manuorg", "costcenter", "material", "producttype", "biztype",
                "bizstatus", "billstatus", "bookdate", "name", "srcbillnumber"}) {
            costObject.set(f, frame.get(f));
        }
        costObject.set("billno", "CO-2506-009");
        SaveServiceHelper.save(new DynamicObject[] {costObject});
        DynamicObject frameCompletion = BusinessDataServiceHelper.loadSingle(8302L, "cad_factnedoutputbill");
        DynamicObject completion = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
        for (String f : new String[] {"org", "collcostaccount", "manuorg", "costcenter", "material", "baseunit", "bookdate",
                "billstatus", "appnum", "srcbilltype", "sourcebill", "sourcebillentry"}) {
            completion.set(f, frameCompletion.get(f));
        }
        // The new completion entry sets only its cost object, so its quantity keeps the default
        // value; that makes this the completion of zero named in the test.
        completion.getDynamicObjectCollection("entryentity").addNew().set("costobject", costObject.get("id"));
        SaveServiceHelper.save(new DynamicObject[] {completion});
        calc(",\"costaccount\":2001,\"manuOrgId\":1001");
        // The count stays at the three results of the plain run, which means the added cost object
        // gets no final result.
        assertEquals(3, finalResults(2001L).size());
    }

    @Test
    void processCostingCarriesTheCostThroughTheProcesses() {
        calc(",\"costaccount\":2002,\"manuOrgId\":1001");
        assertEquals(amounts(0, 2200, 2200, 0), finalResults(2002L).get("CO-2506-201"));
        String sub = "processentry.processsubentry.";
        Map<Long, List<BigDecimal>> processes = new HashMap<>();
        // For each process entry of type finalResult, its process sub-entries are read, giving
        // current, carried-in, completed and factual amounts keyed by process entry id.
        for (DynamicObject row : QueryServiceHelper.query("aca_calcresult", sub + "pcsprocessentryid p, " + sub
                + "pcscurramt c, " + sub + "pcscarryamt r, " + sub + "pcscomamt m, " + sub + "pcsfactamt f",
                new QFilter[] {new QFilter("costaccount", "=", 2002L), new QFilter("processentry.pctype", "=", "finalResult")})) {
            processes.put(row.getLong("p"), amounts(row.getBigDecimal("c").doubleValue(), row.getBigDecimal("r").doubleValue(),
                    row.getBigDecimal("m").doubleValue(), row.getBigDecimal("f").doubleValue()));
        }
        // cutting passes material and wages on to assembly, which adds overhead and stocks everything
        assertEquals(amounts(2000, 0, 2000, 0), processes.get(7201L));
        // Assembly's factual 2200 is its own 200 plus the 2000 carried in from cutting, and it
        // matches CO-2506-201's completed 2200.
        assertEquals(amounts(200, 2000, 0, 2200), processes.get(7202L));
    }

    @Test
    void iterativeNestedCalculationConvergesAndReportsIt() {
        // This run uses manufacturing org 1002 with iterative nested calculation turned on.
        // Automatic rework is turned on with it, because the failure test shows that the engine
        // rejects the first option without the second.
        ActCostCalcResult result = calc(",\"costaccount\":2001,\"manuOrgId\":1002,\"isIterativeNestCalc\":true,\"nestmatautorework\":true");
        Map<String, List<BigDecimal>> results = finalResults(2001L);
        assertEquals(amounts(0, 250, 250, 0), results.get("CO-2506-101"));
        assertEquals(amounts(0, 300, 300, 0), results.get("CO-2506-102"));
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(result.getCalcReportId(), "aca_calcreport")
                .getDynamicObjectCollection("entryentity");
        // The summary is read from the last entry of the calc report.
        String summary = entries.get(entries.size() - 1).getString("checkdesc");
        assertTrue(summary.contains("收敛状态：已收敛"), summary);
    }

    /** As the wizard does: the calc report and task record exist before the call. */
    static ActCostCalcArgs prepared(String json) {
        ActCostCalcArgs args = ActCostCalcArgs.fromJSONString(json);
        MapDataModel model = new MapDataModel();
        model.setValue("org", BusinessDataServiceHelper.loadSingle(1001L, "bos_org"));
        // The calc report is created with a model that holds only org 1001, and its id is put into
        // the arguments so the engine writes to this report.
        args.setCalcReportId(CalcReportHelper.initCalcReport(TerminalCalcCheck.CALCTASKID, model, "2"));
        ActCostCalcContext context = new ActCostCalcContext();
        context.setInputArgs(args);
        context.setTaskConfigId(TerminalCalcCheck.CALCTASKID);
        // The tests later read getTaskRecordId from the arguments, so this call is expected to set
        // it on the arguments held by the context.
        new ActTaskRecorder().loadOrCreateTaskRecord(context);
        return args;
    }

    static DynamicObject failedStep(Long taskRecordId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        // Status "3" on the task record is what every failed call here must leave. The first entry
        // is returned so that callers can check the failed step's details.
        assertEquals("3", record.getString("status"));
        return record.getDynamicObjectCollection("entryentity").get(0);
    }

    @Test
    void failedCallsEndWithTheTaskRecordFailed() {
        // a failure that is no business exception gets the general message; its text is kept behind the details
        ActCostCalcArgs noCostAccount = prepared("{\"orgId\":1001,\"period\":202506}");
        // Leaving out costaccount makes the call return a result with no calc status.
        assertNull(new ActCostCalcEngine().actPeriodEndCalc(noCostAccount).getCalcStatus());
        DynamicObject step = failedStep(noCostAccount.getTaskRecordId());
        assertEquals("3", step.getString("substatus"));
        assertEquals("出现异常，请联系技术支持人员。", step.getString("detail"));
        // The underlying message, which asks for the cost account parameter, appears only at the
        // start of subparam_tag and not in detail.
        assertTrue(step.getString("subparam_tag").startsWith("执行成本计算时，请传入成本账簿参数值。"));
        // a business exception's own message is the detail
        ActCostCalcArgs noRework = prepared("{\"orgId\":1001,\"costaccount\":2001,\"period\":202506,\"manuOrgId\":1002,"
                + "\"isIterativeNestCalc\":true,\"nestmatautorework\":false}");
        new ActCostCalcEngine().actPeriodEndCalc(noRework);
        step = failedStep(noRework.getTaskRecordId());
        assertTrue(step.getString("detail").startsWith("启用嵌套循环迭代计算时必须同步启用嵌套物料自动返工"));
        // For a business exception, subparam is an empty string.
        assertEquals("", step.getString("subparam"));
        // The rejected run leaves no calc results for account 2001 in period 202506.
        assertTrue(QueryServiceHelper.query("aca_calcresult", "id", new QFilter[] {new QFilter("costaccount", "=", 2001L),
                new QFilter("period", "=", 202506L)}).isEmpty());
    }

    @Test
    void onlyCheckResultKeepsSetupAnalysisAndClosingActions() {
        List<String> all = new ArrayList<>();
        for (IActCalcAction action : IActCalcAction.create(ActCalcTaskType.PeriodEndCalc, false)) {
            all.add(action.getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("ActInitializeAction", "ActCreateCalcReportHeaderAction", "ActCreateCalcRecordAction",
                "ActCalcExtBeforeExecAction", "ActUpPlanOutBizdateAction", "ActCostobjectKeycolGenAction",
                "ActNestMatAutoReworkAction", "ActMaterialLvlCalcAction", "ActCalcCustomAllocStdAction", "ActCheckAction",
                "ActCalcResultClearAction", "ActProcessCalcAction", "ActAnalAction", "ActImportFactTransferAction",
                "ActWipAdjustBillGenerateAction", "ActCalcExtAfterExecAction", "ActProfitCenterAction",
                "ActAfterCalcAction"), all);
        List<String> onlyCheck = new ArrayList<>();
        for (IActCalcAction action : IActCalcAction.create(ActCalcTaskType.PeriodEndCalc, true)) {
            onlyCheck.add(action.getClass().getSimpleName());
        }
        // The check-only list keeps six of the eighteen actions in their full-run order.
        assertEquals(Arrays.asList("ActInitializeAction", "ActCreateCalcReportHeaderAction", "ActCreateCalcRecordAction",
                "ActAnalAction", "ActProfitCenterAction", "ActAfterCalcAction"), onlyCheck);
    }
}
