/*
 * Runs one demo job, chosen by the first command-line argument, against the ACA cost engine and
 * its report services. Before that it sets a demo request context and loads the data directory
 * into the store. main dispatches to a job method. Most jobs build ActCostCalcArgs from JSON text
 * through calcArgs or nestedArgs, call ActCostCalcEngine or a helper, then read back what the call
 * wrote and print it through print and printResult. Every query filters on ORG, PERIOD and the two
 * cost accounts, so output appears only for data loaded under those ids. Jobs that print reports
 * first run a period-end calculation so the results they read exist.
 */
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.costcalc.ActCostCalcEngine;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcResult;
import kd.macc.aca.algox.utils.CalcReportHelper;

/**
 * The start: does what the platform does when a user starts a job. It loads the demo data of
 * example/data into the store, builds the job's arguments, calls the job's own entry point and
 * prints what came back. The first argument names the job (see README.md).
 */
public class Start {

    /**
     * Org id sent as orgId and, in calcArgs, also as manuOrgId; it is also the org given to
     * setDemo.
     */
    static final long ORG = 1001L;
    /**
     * Period id sent to the calculations and used as the period filter when results are read back;
     * process-alloc and fill-alloc-amount pass their own period id instead.
     */
    static final long PERIOD = 202506L;
    /**
     * Cost account used by almost every job; nestedArgs pairs it with a second manufacturing org,
     * 1002.
     */
    static final long ORDER_COSTACCOUNT = 2001L;
    /**
     * Only period-end-calc calculates this account, printProcessResults reads its process rows,
     * and process-alloc passes it to the allocation report.
     */
    static final long PROCESS_COSTACCOUNT = 2002L;

    public static void main(String[] args) {
        // With no argument the full period-end-calc sequence runs; further arguments are read only
        // by the jobs that take options.
        String job = args.length > 0 ? args[0] : "period-end-calc";
        // the platform's info log would bury the results: only warnings and errors are written
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        // The request context names ORG as the current org and is set before the data is loaded
        // and before any service call.
        RequestContext.setDemo(1L, ORG);
        DataLoader.load("data");
        switch (job) {
            case "period-end-calc":
                // Both accounts are calculated first so the process rows printed next exist; the
                // nested run then calls the engine again on ORDER_COSTACCOUNT with manufacturing
                // org 1002, and the two failure cases come last.
                periodEndCalc(ORDER_COSTACCOUNT);
                periodEndCalc(PROCESS_COSTACCOUNT);
                printProcessResults(PROCESS_COSTACCOUNT);
                periodEndCalcNested();
                // The JSON has no costaccount key and no manuOrgId, so this call is meant to fail,
                // as its label says.
                periodEndCalcFailed("without a cost account",
                        ActCostCalcArgs.fromJSONString("{\"orgId\":" + ORG + ",\"period\":" + PERIOD + "}"));
                // Same arguments as the nested run but with nestmatautorework false.
                periodEndCalcFailed("with iterative nested calculation but without nested auto rework",
                        nestedArgs(false));
                break;
            case "cost-transfer-import":
                costTransferImport();
                break;
            case "period-end-check":
                periodEndCheck();
                break;
            case "realtime-calc":
                // A second argument replaces the whole JSON; the default asks for type "1" over a
                // fixed date range on ORDER_COSTACCOUNT.
                realTimeCalc(args.length > 1 ? args[1] : "{\"orgId\":" + ORG + ",\"costAccountId\":" + ORDER_COSTACCOUNT
                        + ",\"type\":\"1\",\"startDate\":\"2025-06-01 00:00:00\",\"endDate\":\"2025-06-25 00:00:00\"}");
                break;
            case "calc-report":
                calcReport();
                break;
            case "report-cost-cmp":
                reportCostCmp(args);
                break;
            case "report-sum-cost":
                reportSumCost(args);
                break;
            // All five allocation jobs share one method, which switches on the job name again.
            case "mat-alloc":
            case "mat-alloc-import":
            case "mat-alloc-restd":
            case "process-alloc":
            case "fill-alloc-amount":
                matAllocJob(job);
                break;
            default:
                System.out.println("unknown job '" + job + "'; the jobs are listed in README.md");
                // Exit status 2 marks an unknown job name; known jobs return normally.
                System.exit(2);
        }
    }

    /**
     * The JSON is built by concatenation, so the ids must be plain numbers; for 2001 it starts
     * {"orgId":1001,"costaccount":2001,"period":...}.
     */
    static ActCostCalcArgs calcArgs(long costAccountId) {
        return ActCostCalcArgs.fromJSONString("{\"orgId\":" + ORG + ",\"costaccount\":" + costAccountId
                + ",\"period\":" + PERIOD + ",\"manuOrgId\":" + ORG + ",\"allinvmatcalout\":false}");
    }

    static void periodEndCalc(long costAccountId) {
        System.out.println("== period-end-calc, cost account " + costAccountId);
        // A new engine per call; the result carries the task record, calc report and check result
        // ids that printResult shows.
        ActCostCalcResult result = new ActCostCalcEngine().actPeriodEndCalc(calcArgs(costAccountId));
        printResult(result);
        printCalcResults(costAccountId);
    }

    /** The aca_calcresult rows of the cost account and period: the final result and one row per element and material. */
    static void printCalcResults(long costAccountId) {
        System.out.println("-- calculated results");
        // Sorted by cost object, element and material so the printed order does not depend on
        // storage order.
        print(QueryServiceHelper.queryDataSet("start", "aca_calcresult",
                "costobject.billno costobject, entryentity.element.number element, entryentity.submaterial.number material, "
                        + "entryentity.pdstartqty pdstartqty, entryentity.pdstartamount pdstartamount, "
                        + "entryentity.pdcurrqty pdcurrqty, entryentity.pdcurramount pdcurramount, "
                        + "entryentity.currcomqty currcomqty, entryentity.currcomamount currcomamount, "
                        + "entryentity.pdendqty pdendqty, entryentity.pdendamount pdendamount",
                new QFilter[] {new QFilter("costaccount", "=", costAccountId), new QFilter("period", "=", PERIOD)},
                "costobject.billno, entryentity.element.number, entryentity.submaterial.number"));
    }

    /** The process steps (cad_processstructure rows) that the process path wrote for a cost account with process costing. */
    static void printProcessResults(long costAccountId) {
        // Prefix of the per-process sub-entry fields, used both in the field list and in the sort
        // order.
        String sub = "processentry.processsubentry.";
        System.out.println("-- process results");
        // The sort puts a cost object's rows in process order first, then by type and element.
        print(QueryServiceHelper.queryDataSet("start", "aca_calcresult", "costobject.billno costobject, "
                + "processentry.pctype type, processentry.pcelement.number element, " + sub + "pcsprocessentryid process, "
                + sub + "pcscurrqty currqty, " + sub + "pcscurramt curramt, " + sub + "pcscarryamt carryamt, "
                + sub + "pcscomqty passqty, " + sub + "pcscomamt passamt, " + sub + "pcsfactqty factqty, "
                + sub + "pcsfactamt factamt, " + sub + "pcsendqty endqty, " + sub + "pcsendamt endamt",
                new QFilter[] {new QFilter("costaccount", "=", costAccountId), new QFilter("period", "=", PERIOD)},
                "costobject.billno, " + sub + "pcsprocessentryid, processentry.pctype, processentry.pcelement.number"));
    }

    /**
     * nestAutoRework is written into the JSON as true or false; periodEndCalcNested passes true,
     * the second failure case passes false.
     */
    static ActCostCalcArgs nestedArgs(boolean nestAutoRework) {
        return ActCostCalcArgs.fromJSONString("{\"orgId\":" + ORG + ",\"costaccount\":" + ORDER_COSTACCOUNT
                + ",\"period\":" + PERIOD + ",\"manuOrgId\":1002,\"allinvmatcalout\":false,\"isIterativeNestCalc\":true,\"nestmatautorework\":"
                + nestAutoRework + "}");
    }

    /** Plant 2 (manufacturing org 1002) of cost account 2001, whose gear units are issued into each other, calculated iteratively. */
    static void periodEndCalcNested() {
        System.out.println("== period-end-calc, cost account " + ORDER_COSTACCOUNT + ", plant 2, iterative nested calculation");
        ActCostCalcResult result = new ActCostCalcEngine().actPeriodEndCalc(nestedArgs(true));
        printResult(result);
        printCalcResults(ORDER_COSTACCOUNT);
        // The calc report is loaded by the id the engine returned, and only the last row of its
        // entry collection is printed.
        kd.bos.dataentity.entity.DynamicObjectCollection entries = kd.bos.servicehelper.BusinessDataServiceHelper
                .loadSingle(result.getCalcReportId(), "aca_calcreport").getDynamicObjectCollection("entryentity");
        kd.bos.dataentity.entity.DynamicObject last = entries.get(entries.size() - 1);
        System.out.println("-- calc report, last entry: " + last.getString("item") + " | " + last.getString("result")
                + " | " + last.getString("checkdesc"));
    }

    /**
     * A call that fails. As the wizard does, the run's calc report and task record are prepared before the call, so the
     * engine can write the failure into them.
     */
    static void periodEndCalcFailed(String label, ActCostCalcArgs args) {
        System.out.println("== period-end-calc " + label);
        // The model holds the org and period objects; initCalcReport builds the report from it for
        // CALCTASKID with type "2".
        kd.bos.entity.datamodel.MapDataModel model = new kd.bos.entity.datamodel.MapDataModel();
        model.setValue("org", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(ORG, "bos_org"));
        model.setValue("period", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(PERIOD, "bd_period"));
        // The report id is set on args before the engine runs, so the failure is written into this
        // report.
        args.setCalcReportId(CalcReportHelper.initCalcReport(kd.macc.aca.algox.constants.TerminalCalcCheck.CALCTASKID, model, "2"));
        // loadOrCreateTaskRecord must run before the engine call so a task record exists to
        // receive the failure; its id is read back from args afterwards.
        kd.macc.aca.algox.costcalc.ActCostCalcContext context = new kd.macc.aca.algox.costcalc.ActCostCalcContext();
        context.setInputArgs(args);
        context.setTaskConfigId(kd.macc.aca.algox.constants.TerminalCalcCheck.CALCTASKID);
        new kd.macc.aca.algox.costcalc.ActTaskRecorder().loadOrCreateTaskRecord(context);
        printResult(new ActCostCalcEngine().actPeriodEndCalc(args));
        kd.bos.dataentity.entity.DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper
                .loadSingle(args.getTaskRecordId(), "sca_taskrecord");
        for (kd.bos.dataentity.entity.DynamicObject e : record.getDynamicObjectCollection("entryentity")) {
            // Only steps whose substatus is "3" are printed, each reported as failed together with
            // the record's overall status.
            if ("3".equals(e.getString("substatus"))) {
                // a step that offers details (subparam) keeps the exception text in subparam_tag
                String more = e.getString("subparam");
                System.out.println("task record status " + record.getString("status") + ", step '" + e.getString("subname")
                        + "' failed: " + e.getString("detail") + (more == null || more.isEmpty() ? ""
                        : " " + more + " -> " + e.getString("subparam_tag").split("\n")[0]));
            }
        }
    }

    /**
     * Period-end calculation of cost account 2001, then the completion cost transfer import of its results, run
     * twice (the second run replaces the bills without a voucher), and once more while the import lock is held.
     */
    static void costTransferImport() {
        // One calculation; all three imports read its results.
        periodEndCalc(ORDER_COSTACCOUNT);
        for (int run = 1; run <= 3; run++) {
            // Run 3 takes the IMP_TRANSFER lock on ORDER_COSTACCOUNT first, so that import meets a
            // held lock.
            if (run == 3) {
                kd.macc.aca.algox.utils.AcaMutexHelper.requireMutex(
                        kd.macc.aca.algox.enums.AcaMutexEnum.IMP_TRANSFER, ORDER_COSTACCOUNT);
            }
            StringBuilder infoMsg = new StringBuilder();
            // The boolean is printed as returned, together with the messages the helper appended
            // to infoMsg.
            boolean failed = kd.macc.aca.algox.costtranfer.FinishCostTranFerImportHelper.finishCostTranFerImport(ORG,
                    ORDER_COSTACCOUNT, PERIOD, infoMsg);
            System.out.println("== cost-transfer-import #" + run + (run == 3 ? " (lock held)" : "")
                    + ", cost account " + ORDER_COSTACCOUNT + ": returned " + failed + ", " + infoMsg);
            // The bills are listed after every run, so run 2 shows the replaced bills and run 3
            // what was left after the locked import.
            print(QueryServiceHelper.queryDataSet("start", "aca_finishcosttranfer",
                    "id, billno, sourcebill, entry.material.number material, entry.baseqty baseqty, "
                            + "entry.actualcost actualcost, entry.unitactualcost unitactualcost, "
                            + "entry.subentrycostelement.element.number element, "
                            + "entry.subentrycostelement.sub_actualcost sub_actualcost",
                    new QFilter[] {new QFilter("org", "=", ORG), new QFilter("costaccount", "=", ORDER_COSTACCOUNT),
                            new QFilter("period", "=", PERIOD)},
                    "billno, entry.subentrycostelement.element.number"));
        }
        // Released once after the loop; runs 1 and 2 never held the lock.
        kd.macc.aca.algox.utils.AcaMutexHelper.releaseMutex(kd.macc.aca.algox.enums.AcaMutexEnum.IMP_TRANSFER,
                ORDER_COSTACCOUNT);
    }

    static void periodEndCheck() {
        System.out.println("== period-end-check, cost account " + ORDER_COSTACCOUNT);
        ActCostCalcResult result = runCheck();
        printResult(result);
        // an item that did not pass is a reminder or a failure by the level its check task gives it
        java.util.Map<String, String> levels = new java.util.HashMap<>();
        // Every check task is read (empty filter array); an item name listed under several tasks
        // takes the level of the row read last.
        for (kd.bos.dataentity.entity.DynamicObject row : QueryServiceHelper.query("cad_checktask",
                "entryentity.checkitem.name item, entryentity.level level", new QFilter[0])) {
            // Level "1" maps to remind, any other value, null included, to fail.
            levels.put(row.getString("item"), "1".equals(row.getString("level")) ? "remind" : "fail");
        }
        kd.bos.dataentity.entity.DynamicObject report = kd.bos.servicehelper.BusinessDataServiceHelper
                .loadSingle(result.getCheckResultId(), "aca_calcreport");
        System.out.println("check result type " + report.getString("type") + "; seq | item | result | checkdesc");
        for (kd.bos.dataentity.entity.DynamicObject e : report.getDynamicObjectCollection("entryentity")) {
            String item = e.getString("item");
            System.out.println(e.getInt("seq") + " | " + item + " | "
                    + ("1".equals(e.getString("result")) ? "pass" : levels.get(item)) + " | " + e.getString("checkdesc"));
        }
    }

    static ActCostCalcResult runCheck() {
        ActCostCalcArgs args = calcArgs(ORDER_COSTACCOUNT);
        // Unlike the calculation arguments, the check runs with manuOrgId null.
        args.setManuOrgId(null);
        return new ActCostCalcEngine().actPeriodEndCalcCheck(args);
    }

    static void calcReport() {
        System.out.println("== calc-report, cost account " + ORDER_COSTACCOUNT);
        kd.bos.entity.datamodel.MapDataModel model = new kd.bos.entity.datamodel.MapDataModel();
        model.setValue("org", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(ORG, "bos_org"));
        model.setValue("costaccount",
                kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(ORDER_COSTACCOUNT, "cal_bd_costaccount"));
        model.setValue("period", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(PERIOD, "bd_period"));
        // The report is created before the calculation and its id set on the args, so the
        // calculation and the check entry share one report.
        Long reportId = CalcReportHelper.initCalcReport(100001L, model, "2");
        // the calculation fills the report from its task record; the check entry is added after it
        ActCostCalcArgs args = calcArgs(ORDER_COSTACCOUNT);
        args.setCalcReportId(reportId);
        new ActCostCalcEngine().actPeriodEndCalc(args);
        // Taken before the check so the entry's start time covers the whole check run.
        java.util.Date start = kd.bos.servicehelper.TimeServiceHelper.now();
        ActCostCalcResult check = runCheck();
        // The check entry goes after those the calculation wrote: with 4 entries present it gets
        // seq 5.
        int seq = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(reportId, "aca_calcreport")
                .getDynamicObjectCollection("entryentity").size() + 1;
        CalcReportHelper.updateCheckResult(reportId, seq, "Period-end check", start, check.getCheckResultId());
        // Report header first, then its entries ordered by seq.
        print(QueryServiceHelper.queryDataSet("start", "aca_calcreport",
                "billno, billtype, type, org.number org, costaccount.number costaccount, period.number period",
                new QFilter[] {new QFilter("id", "=", reportId)}, null));
        print(QueryServiceHelper.queryDataSet("start", "aca_calcreport",
                "entryentity.seq seq, entryentity.item item, entryentity.result result, "
                        + "entryentity.checkdesc checkdesc, entryentity.param param",
                new QFilter[] {new QFilter("id", "=", reportId)}, "entryentity.seq"));
        System.out.println("distinct in calc results: " + CalcReportHelper.getSucByCalcReportId(reportId));
    }

    static void realTimeCalc(String json) {
        System.out.println("== realtime-calc " + json);
        // The same args object is read again after the engine call: the date ranges, calc log id,
        // cost object set, cost account and period printed below all come from it.
        kd.macc.aca.algox.realtime.RealTimeCostCalcArgs args = kd.macc.aca.algox.realtime.RealTimeCostCalcArgs.fromJSONString(json);
        System.out.println(new ActCostCalcEngine().actRealTimeCalc(args));
        System.out.println("collected " + args.getColStartDate() + " - " + args.getColEndDate()
                + ", calculated " + args.getStartDate() + " - " + args.getEndDate());
        print(QueryServiceHelper.queryDataSet("start", "aca_calcreportdetail",
                "checkitemdesc, entryentity.checkdetail checkdetail, entryentity.status status",
                new QFilter[] {new QFilter("id", "=", args.getCalcLogId())}, null));
        System.out.println("-- cost objects calculated");
        // Only the cost objects whose ids are in the args' calc cost object set after the call.
        print(QueryServiceHelper.queryDataSet("start", "cad_costobject", "id, billno",
                new QFilter[] {new QFilter("id", "in", args.getCalcCostObjectSet())}, "billno"));
        System.out.println("-- planned manufacturing fee results");
        // Planned fee results are filtered by cost account only, not by period.
        print(QueryServiceHelper.queryDataSet("start", "aca_mfgplanfeeresult",
                "costobject.billno costobject, sourcebillno, bookdate, element.number element, amount",
                new QFilter[] {new QFilter("costaccount", "=", args.getCostAccountId())}, "costobject.billno, sourcebillno, element.number"));
        System.out.println("-- calculated results");
        print(QueryServiceHelper.queryDataSet("start", "aca_calcresult",
                "costobject.billno costobject, entryentity.element.number element, entryentity.pdcurramount pdcurramount, "
                        + "entryentity.currcomqty currcomqty, entryentity.currcomamount currcomamount, entryentity.pdendamount pdendamount",
                new QFilter[] {new QFilter("costaccount", "=", args.getCostAccountId()), new QFilter("period", "=", args.getPeriodId())},
                "costobject.billno, entryentity.element.number"));
    }

    /** The period-end calculation of cost account 2001 that writes the results the reports read. */
    static void reportCalc() {
        System.out.println("== period-end-calc, cost account " + ORDER_COSTACCOUNT + " (the results the report reads)");
        printResult(new ActCostCalcEngine().actPeriodEndCalc(calcArgs(ORDER_COSTACCOUNT)));
    }

    /**
     * J11: actual completed cost of cost account 2001 against standard cost type 2302. Options (args 1-4, true/false):
     * by cost object, by sub-element, material detail, sub-items; default true true false false.
     */
    static void reportCostCmp(String[] args) {
        // args[1] to args[4] replace these defaults in order and later arguments are ignored;
        // parseBoolean yields false for anything but "true" in any case, so "report-cost-cmp false
        // yes" gives {false, false, false, false}.
        boolean[] opt = {true, true, false, false};
        for (int i = 1; i < args.length && i <= opt.length; i++) {
            opt[i - 1] = Boolean.parseBoolean(args[i]);
        }
        // The calculation runs after the options are parsed and before the report reads its
        // results.
        reportCalc();
        System.out.println("== report-cost-cmp, options " + java.util.Arrays.toString(opt));
        List<QFilter> actual = new ArrayList<>(java.util.Arrays.asList(new QFilter("org", "=", ORG),
                new QFilter("costaccount", "=", ORDER_COSTACCOUNT), new QFilter("period", "=", PERIOD)));
        // The standard side is filtered only by cost type 2302; the actual side by org, cost
        // account and period.
        List<QFilter> standard = new ArrayList<>(java.util.Arrays.asList(new QFilter("costtype", "=", 2302L)));
        DataSet ds = new kd.macc.aca.algox.report.ProCostCmpAnalRptAlgoxService().getDataSetResult(ORG,
                ORDER_COSTACCOUNT, actual, standard, opt[0], opt[1], opt[2], opt[3]);
        print(ds.select("datatype, productnumber, costobjectnumber, elementnumber, subelement, materialnumber, "
                + "convproqty, convamtshow, cmpconvamt, cmpconvamtshow, alldiff, alldiffrate, "
                + "comuse, price, cmpconvqty, matqtydiff, matamtdiff"));
    }

    /**
     * J12: completed cost of cost account 2001 summed per material group of standard 5500 under group "P". Options
     * (args 1-4): report content A-I, element level (A = element, else sub-element), group level, only groups;
     * default A A 2 false.
     */
    static void reportSumCost(String[] args) {
        // args[1] is the report content and args[2] the element level, both "A" when absent.
        String content = args.length > 1 ? args[1] : "A";
        String elementLevel = args.length > 2 ? args[2] : "A";
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("isProfitCenterCostAccount", false);
        // Only the text "true" in args[4], in any case, turns this on.
        params.put("onlyMaterialType", args.length > 4 && Boolean.parseBoolean(args[4]));
        params.put("reportcontent", content);
        params.put("elementlevel", elementLevel);
        // Range keys are every cad_element id when the element level is "A", else every
        // cad_subelement id, unfiltered and kept sorted.
        java.util.Set<Long> ranges = new java.util.TreeSet<>();
        for (kd.bos.dataentity.entity.DynamicObject o : QueryServiceHelper.query(
                "A".equals(elementLevel) ? "cad_element" : "cad_subelement", "id", null)) {
            ranges.add(o.getLong("id"));
        }
        params.put("rangeKeys", ranges);
        params.put("selectElementOrSubIds", null);
        params.put("viewsubitem", false);
        // args[3] must be an integer; any other text makes Integer.valueOf throw
        // NumberFormatException before the calculation runs.
        params.put("level", args.length > 3 ? Integer.valueOf(args[3]) : 2);
        params.put("orgId", ORG);
        params.put("materialIds", null);
        reportCalc();
        System.out.println("== report-sum-cost, options " + params);
        List<QFilter> filters = new ArrayList<>(java.util.Arrays.asList(new QFilter("org", "=", ORG),
                new QFilter("costaccount", "=", ORDER_COSTACCOUNT), new QFilter("period", "=", PERIOD)));
        // Material group standard 5500 and every group numbered "P" are passed as loaded.
        print(new kd.macc.aca.algox.report.ProSumCostQueryRptAlgoxService().getDataSetResult(filters,
                kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(5500L, "bd_materialgroupstandard"),
                QueryServiceHelper.query("bd_materialgroup", "id,number,longnumber",
                        new QFilter[] {new QFilter("number", "=", "P")}), params));
    }

    /** Material allocation jobs (J5-J9) on the bills of example/data/alloc.json. */
    static void matAllocJob(String job) {
        System.out.println("== " + job);
        // Insertion-ordered bill ids; the last query lists exactly these bills.
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.macc.aca.algox.alloc.output.AllocResult result = null;
        java.util.List<Object> oldReports = new ArrayList<>();
        // Report-detail ids that exist before the job, so the problem query below shows only
        // details this job created.
        QueryServiceHelper.query("aca_calcreportdetail", "id", null).forEach(o -> oldReports.add(o.get("id")));
        switch (job) {
            case "mat-alloc": // planned qty, completed qty, formula driver, a driver without values
                ids.addAll(java.util.Arrays.asList(9801L, 9802L, 9803L, 9804L));
                // Only this case produces an AllocResult; the others leave result null and nothing
                // is printed for it.
                result = kd.macc.aca.algox.alloc.AcaMatAllocHelper.doAlloc(ids);
                break;
            case "mat-alloc-import": // collections of cost account 2003 (CA03), its current period 2025-06
                // After the import, every aca_matalloc bill with a matcollect greater than 0 is
                // taken, in id order.
                kd.macc.aca.algox.alloc.AcaMatAllocHelper.importAllocData(java.util.Collections.singletonList(2003L));
                for (Row row : QueryServiceHelper.queryDataSet("start", "aca_matalloc", "id", new QFilter[] {
                        new QFilter("matcollect", ">", 0L)}, "id")) {
                    ids.add(row.getLong("id"));
                }
                break;
            case "mat-alloc-restd": // bills without a cost driver get the standard's driver
                ids.addAll(java.util.Arrays.asList(9805L, 9806L));
                kd.macc.aca.algox.alloc.AcaMatAllocHelper.setMatAllocStdNull(ids);
                break;
            case "process-alloc": // cost account 2002 (process costing): split entries over the processes
                ids.addAll(java.util.Arrays.asList(9821L, 9822L));
                // The report is created first, filled by the processor, then saved, so the saved
                // report includes what the processor added.
                kd.macc.cad.common.dto.AllocReport report = kd.macc.cad.common.helper.AllocReportHelper.initReport(
                        ORG, PROCESS_COSTACCOUNT, 202507L, 2201L, "8", "aca");
                kd.macc.aca.algox.alloc.ProcessMatAllocProcessor.doProcessAlloc(ids, "2", report, "aca");
                kd.macc.cad.common.helper.AllocReportHelper.saveReport(report);
                break;
            default: // fill-alloc-amount: actual cost from a cost record and an adjustment, by element
                ids.addAll(java.util.Arrays.asList(9811L, 9812L));
                // Period 202507 rather than PERIOD; amount scale 2, price scale 4 and calculation
                // by cost element are set on args before the call.
                ActCostCalcArgs args = ActCostCalcArgs.fromJSONString("{\"orgId\":" + ORG + ",\"costaccount\":"
                        + ORDER_COSTACCOUNT + ",\"period\":202507}");
                args.setAmtScale(2);
                args.setPriceScale(4);
                args.setCalbyCostElement(true);
                kd.macc.aca.algox.costcalc.common.ActCalcHelper.batchDealMatAlloc(args, new ArrayList<>(ids), 1, 1);
        }
        if (result != null) {
            System.out.println("result: success " + result.isSuccess() + ", reasons " + result.getReasonMap());
        }
        System.out.println("allocation report problems:");
        // Problems only from report details absent from the snapshot taken at the start.
        print(QueryServiceHelper.queryDataSet("start", "aca_calcreportdetail",
                "checkitemdesc, entryentity.entrycostcenter.number costcenter, entryentity.checkdetail problem",
                new QFilter[] {new QFilter("id", "not in", oldReports)}, null));
        print(QueryServiceHelper.queryDataSet("start", "aca_matalloc",
                "billno, material.number material, costcenter.number costcenter, costdriver.number costdriver, "
                        + "processcostdriver.number processdriver, allocstatus, useqty, useamount, "
                        + "entryentity.costobejctentry.billno costobject, entryentity.processentryid process, "
                        + "entryentity.qty qty, entryentity.amount amount, entryentity.allocvalue allocvalue, "
                        + "entryentity.subentryentity.subelement.number subelement, "
                        + "entryentity.subentryentity.standardamt subamount",
                new QFilter[] {new QFilter("id", "in", ids)}, "billno, entryentity.seq"));
    }

    static void printResult(ActCostCalcResult result) {
        System.out.println("status " + result.getCalcStatus() + ", task record " + result.getTaskRecordId()
                + ", calc report " + result.getCalcReportId() + ", check result " + result.getCheckResultId());
    }

    /**
     * Prints the field names as a header, then each row's cells joined by " | ", with a null cell
     * printed as "null"; the data set is iterated once.
     */
    static void print(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        System.out.println(String.join(" | ", meta.getFieldNames()));
        for (Row row : ds) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                cells.add(String.valueOf(row.get(i)));
            }
            System.out.println(String.join(" | ", cells));
        }
    }
}
