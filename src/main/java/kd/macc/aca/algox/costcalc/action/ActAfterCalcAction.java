/*
 * Finishes a period-end run once all steps are done. It derives the final status from the
 * context's check counters and the stored row sub-statuses, sets progress to 100, stores the
 * elapsed time and a JSON of result-page parameters, then saves the header and the calculation
 * report. The stored record is loaded once for both the status scan and the entry ids used to
 * count failed cost centers, and loaded again after saving to refresh the report.
 */
package kd.macc.aca.algox.costcalc.action;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.ActCalcTaskType;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActTaskRecordHeader;
import kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.CalcReportHelper;

import net.sf.json.JSONObject;

/**
 * Last action of the period-end chains: closes the task record (progress 100, elapsed time, final
 * status and the page parameters of the result page) and copies it into the calculation report.
 * Final status: a cancelled ("99") or failed ("3") record keeps its status; otherwise "3" when a
 * step failed or a check did not pass, "7" when a step ended with warnings or a check reminded,
 * else "4".
 */
public class ActAfterCalcAction extends AbstractActCalcAction {

    @Override
    protected void doExecute() {
        ActCostCalcContext context = getContext();
        ActCostCalcArgs args = context.getInputArgs();
        // The counters stay null when no check ran; setting them to 0 keeps the comparisons below
        // from unboxing null.
        if (context.getCheckNoPassCount() == null) {
            context.setCheckNoPassCount(0);
        }
        if (context.getCheckRemaindCount() == null) {
            context.setCheckRemaindCount(0);
        }
        ActTaskRecorder taskRecorder = getResultManager().getTaskRecorder();
        ActTaskRecordHeader record = taskRecorder.getTaskRecord();
        // Without a task record there is nothing to close, and setting the counters above is the
        // only effect.
        if (record == null) {
            return;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(record.getId(), "sca_taskrecord");
        String status = record.getStatus();
        Set<Long> entryIds = new HashSet<>(16);
        // Failure outranks warning: a single row with sub-status 3 gives 3 even when others are 7;
        // with no failed rows, one row at 7 and no reminders, the result is 7.
        if (!"99".equals(status) && !"3".equals(status)) {
            boolean failed = context.getCheckNoPassCount() > 0;
            boolean warned = context.getCheckRemaindCount() > 0;
            if (stored != null) {
                for (DynamicObject entry : stored.getDynamicObjectCollection("entryentity")) {
                    String subStatus = entry.getString("substatus");
                    failed |= "3".equals(subStatus);
                    warned |= "7".equals(subStatus);
                }
            }
            status = failed ? "3" : (warned ? "7" : "4");
        }
        // Entry ids are gathered whatever the status, so failed cost centers are counted for
        // cancelled or failed runs too.
        if (stored != null) {
            for (DynamicObject entry : stored.getDynamicObjectCollection("entryentity")) {
                entryIds.add(entry.getLong("id"));
            }
        }
        // Progress and status are applied before saveHeader, so the saved header carries them.
        taskRecorder.upateTaskRecord(100, status);
        // An elapsed time of 0 or less is stored as 1.
        long time = record.getTime() <= 0L ? 1L : record.getTime();
        record.setTime(time);
        record.setNextPagePara(buildPagePara(context, args, time, entryIds));
        taskRecorder.saveHeader();
        taskRecorder.updateAndSaveCalcReport();
        // the in-memory rows may lag behind the stored ones: refresh the report rows from the store
        if (taskRecorder.getCalcReport() != null && !AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getCalcReportId())) {
            // Reloaded after saving, so the report copies the rows as just persisted rather than
            // the snapshot loaded at the start.
            DynamicObject latest = BusinessDataServiceHelper.loadSingle(record.getId(), "sca_taskrecord");
            if (latest != null) {
                CalcReportHelper.updateCalcRreport(args.getCalcReportId(), latest);
            }
        }
    }

    private String buildPagePara(ActCostCalcContext context, ActCostCalcArgs args, long time, Set<Long> entryIds) {
        JSONObject pagePara = new JSONObject();
        pagePara.accumulate("orgId", args.getOrgId());
        pagePara.accumulate("costAccountId", args.getCostAccountId());
        pagePara.accumulate("periodId", args.getPeriodId());
        // A null manufacturing org is written as 0.
        pagePara.accumulate("manuorgId", args.getManuOrgId() == null ? 0L : args.getManuOrgId().longValue());
        pagePara.accumulate("time", time);
        pagePara.accumulate("checkFailCount", context.getCheckNoPassCount());
        int successCo = 0;
        int successCc = 0;
        // Success counts come from the calculation report only for PeriodEndCalc runs that have
        // one; otherwise both stay 0.
        if (context.getTaskType() == ActCalcTaskType.PeriodEndCalc && !AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getCalcReportId())) {
            Map<String, Integer> counts = CalcReportHelper.getSucByCalcReportId(args.getCalcReportId());
            successCo = counts.get("costobject");
            successCc = counts.get("costcenter");
        }
        pagePara.accumulate("failCcCount", countFailCostCenters(entryIds));
        pagePara.accumulate("successCcCount", successCc);
        pagePara.accumulate("successCoCount", successCo);
        pagePara.accumulate("checkResultId", args.getCheckResultId());
        pagePara.accumulate("calcReportId", args.getCalcReportId());
        return pagePara.toString();
    }

    /**
     * Cost centers with an error line in the calculation error details of this run's task rows
     * (aca_calcreportdetail is keyed by the task-record entry id of the layer).
     */
    private int countFailCostCenters(Set<Long> entryIds) {
        if (entryIds.isEmpty()) {
            return 0;
        }
        // Matches aca_calcreportdetail bills whose id is one of the entry ids and that hold
        // error-status lines; cost centers are collected in a set, so two error lines for the same
        // cost center count once.
        QFilter filter = new QFilter("id", "in", entryIds);
        filter.and("entryentity.status", "=", ActCalcFunctionHelper.CALC_CHECK_STATUS_ERROR);
        Set<Long> costCenters = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("aca_calcreportdetail",
                "id,entryentity.entrycostcenter entrycostcenter", filter.toArray())) {
            costCenters.add(row.getLong("entrycostcenter"));
        }
        return costCenters.size();
    }
}
