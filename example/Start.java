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

/**
 * The start: does what the platform does when a user starts a job. It loads the demo data of
 * example/data into the store, builds the job's arguments, calls the job's own entry point and
 * prints what came back. The first argument names the job (see README.md).
 */
public class Start {

    static final long ORG = 1001L;
    static final long PERIOD = 202506L;
    static final long ORDER_COSTACCOUNT = 2001L;
    static final long PROCESS_COSTACCOUNT = 2002L;

    public static void main(String[] args) {
        String job = args.length > 0 ? args[0] : "period-end-calc";
        RequestContext.setDemo(1L, ORG);
        DataLoader.load("data");
        switch (job) {
            case "period-end-calc":
                periodEndCalc(ORDER_COSTACCOUNT);
                periodEndCalc(PROCESS_COSTACCOUNT);
                break;
            case "period-end-check":
                periodEndCheck();
                break;
            default:
                System.out.println("unknown job '" + job + "'; the jobs are listed in README.md");
                System.exit(2);
        }
    }

    static ActCostCalcArgs calcArgs(long costAccountId) {
        return ActCostCalcArgs.fromJSONString("{\"orgId\":" + ORG + ",\"costaccount\":" + costAccountId
                + ",\"period\":" + PERIOD + ",\"manuOrgId\":" + ORG + ",\"allinvmatcalout\":false}");
    }

    static void periodEndCalc(long costAccountId) {
        System.out.println("== period-end-calc, cost account " + costAccountId);
        ActCostCalcResult result = new ActCostCalcEngine().actPeriodEndCalc(calcArgs(costAccountId));
        printResult(result);
        print(QueryServiceHelper.queryDataSet("start", "aca_calcresult",
                "costobject.number costobject, entryentity.element.number element, "
                        + "entryentity.pdstartqty pdstartqty, entryentity.pdstartamount pdstartamount, "
                        + "entryentity.pdcurrqty pdcurrqty, entryentity.pdcurramount pdcurramount, "
                        + "entryentity.currcomqty currcomqty, entryentity.currcomamount currcomamount, "
                        + "entryentity.pdendqty pdendqty, entryentity.pdendamount pdendamount",
                new QFilter[] {new QFilter("costaccount", "=", costAccountId), new QFilter("period", "=", PERIOD)},
                "costobject.number, entryentity.element.number"));
    }

    static void periodEndCheck() {
        System.out.println("== period-end-check, cost account " + ORDER_COSTACCOUNT);
        ActCostCalcArgs args = calcArgs(ORDER_COSTACCOUNT);
        args.setManuOrgId(null);
        ActCostCalcResult result = new ActCostCalcEngine().actPeriodEndCalcCheck(args);
        printResult(result);
        print(QueryServiceHelper.queryDataSet("start", "aca_calcreport",
                "entryentity.seq seq, entryentity.item item, entryentity.result result, entryentity.checkdesc checkdesc",
                new QFilter[] {new QFilter("id", "=", result.getCheckResultId())}, "entryentity.seq"));
    }

    static void printResult(ActCostCalcResult result) {
        System.out.println("status " + result.getCalcStatus() + ", task record " + result.getTaskRecordId()
                + ", calc report " + result.getCalcReportId() + ", check result " + result.getCheckResultId());
    }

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
