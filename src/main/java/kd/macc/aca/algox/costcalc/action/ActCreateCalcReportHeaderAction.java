/*
 * Ensures the run has a calculation report row and hands its id to the task recorder. When the
 * args carry no id, or an id with no saved row, a new aca_calcreport row is built and saved, and
 * its id is written back into the args. When the id already has a row, nothing is saved. Either
 * way a header carrying only that id is handed to the task recorder of the result manager.
 */
package kd.macc.aca.algox.costcalc.action;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcReportHeader;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;

/**
 * Makes sure the calculation report (aca_calcreport) of the run exists: a report id given by the
 * caller is reused, otherwise a new report (running, progress 0) is saved and its id put into the
 * args. The task recorder gets the report header, so the report mirrors the task record.
 */
public class ActCreateCalcReportHeaderAction extends AbstractActCalcAction {

    /** 计算报告的单据类型（检查结果为 "1"） */
    private static final String BILLTYPE_CALC = "2";

    @Override
    protected void doExecute() {
        ActCostCalcArgs args = getContext().getInputArgs();
        Long calcReportId = args.getCalcReportId();
        // The block runs in two cases: no id at all (null or zero, as AcaAlgoxEmptyOrZeroUtils
        // judges it), or an id the caller chose that has no saved row. In the second case the
        // caller's id becomes the primary key of the new row rather than a generated one.
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(calcReportId) || !QueryServiceHelper.exists("aca_calcreport", calcReportId)) {
            if (AcaAlgoxEmptyOrZeroUtils.isEmpty(calcReportId)) {
                calcReportId = DBServiceHelper.genGlobalLongId();
            }
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject("aca_calcreport");
            report.set("id", calcReportId);
            report.set("billtype", BILLTYPE_CALC);
            report.set("org", args.getOrgId());
            report.set("costaccount", args.getCostAccountId());
            report.set("period", args.getPeriodId());
            report.set("executor", Long.valueOf(RequestContext.get().getCurrUserId()));
            report.set("calcdate", TimeServiceHelper.now());
            // Status C, type "2" and the zero progress and use time are fixed literals, written
            // the same way for every new report.
            report.set("billstatus", "C");
            report.set("progress", Integer.valueOf(0));
            report.set("usetime", Long.valueOf(0));
            report.set("type", "2");
            SaveServiceHelper.save(new DynamicObject[]{report});
            // Written back even when the id came from the caller, so later readers of the args
            // always see the id that was just saved.
            args.setCalcReportId(calcReportId);
        }
        // Only the id is set here; progress, usetime and type keep their Java defaults (0, 0,
        // null) in this object until something sets them.
        ActCalcReportHeader header = new ActCalcReportHeader();
        header.setId(calcReportId);
        getResultManager().getTaskRecorder().setCalcReport(header);
    }
}
