/*
 * Runs the period-end step that generates the closing work-in-process cost adjustment bills and
 * records how it went as one task entry. The entry is created before the work and then updated
 * with a status code, a short detail and the full message. Exceptions are caught here and turned
 * into a failure status with message and stack trace, so they do not propagate from doExecute.
 */
package kd.macc.aca.algox.costcalc.action;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.aca.common.helper.WipAdjustHelper;

public class ActWipAdjustBillGenerateAction extends AbstractActCalcAction{
    private static final Log logger = LogFactory.getLog(ActWipAdjustBillGenerateAction.class);
    private ActTaskRecorder taskRecorder;
    @Override
    protected void doExecute() {
        ActCostCalcArgs args = this.getContext().getInputArgs();
        // When calculation is off it only logs and returns, and no task entry is written.
        if (!args.getCalc()) {
            LogUtils.logInfo(this.getContext().getInputArgs().getGetLogUniqueKey(),logger, ResManager.loadKDString("ActImportFactTransferAction 实际成本计算-生成期末在产品成本调整单：退出，isCalc = false", "ActWipAdjustBillGenerateAction_0", "macc-aca-algox", new Object[0]));
            return;
        }
        this.taskRecorder = this.getResultManager().getTaskRecorder();
        String curItem = ResManager.loadKDString("生成期末在产品成本调整单", "ActWipAdjustBillGenerateAction_1", "macc-aca-algox", new Object[0]);
        // The returned sequence ties the final update back to this same task entry.
        int taskSeq = this.taskRecorder.saveTaskRecordEntry(curItem, TaskConfigConstant.PENIODEND_COSTCALC, "2");
        StringBuilder infoMsg = new StringBuilder();
        // Stays "4" unless the helper reports voucher bill numbers ("7") or throws ("3").
        String status = "4";
        try {
            Map<String, String> resultMap = WipAdjustHelper.wipAdjustBillSchemeImport(args.getOrgId(),args.getCostAccountId(),"END",null);
            // Bills that already have vouchers are not adjusted; their numbers are only reported.
            if (resultMap.containsKey("voucherBillNos") && resultMap.get("voucherBillNos") != null) {
                infoMsg.append(String.format(ResManager.loadKDString("已生成凭证的期末在产品成本调整单，不再进行调整。调整单单号：%s", "ActWipAdjustBillGenerateAction_2", "macc-aca-algox", new Object[0]),resultMap.get("voucherBillNos")));
                status = "7";
            }
        } catch (Exception ex) {
            logger.error("生成期末在产品成本调整单异常", ex);
            infoMsg.append(wrapExceptionErrorInfo(ex));
            status = "3";
        }
        String detail = "";
        // The detail stays empty for "4", is a fixed text for "7" and the first 100 characters of
        // the error for "3".
        if ("7".equals(status)) {
            detail =  ResManager.loadKDString("存在已生成凭证的期末在产品成本调整单", "ActWipAdjustBillGenerateAction_3", "macc-aca-algox", new Object[0]);
        } else if ("3".equals(status)) {
            detail = StringUtils.substring(infoMsg.toString(), 0, 100);
        }
        this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, status, taskSeq, detail, infoMsg.toString(), null);
    }
    public String wrapExceptionErrorInfo(Exception ex) {
        StringBuilder erroStr = new StringBuilder();
        // Prefers the cause's message; otherwise uses the exception's own localized message, or an
        // empty string when that is null.
        String errormsg = ex.getCause() == null ? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage()) : ex.getCause().getMessage();
        erroStr.append(errormsg).append("\n");
        erroStr.append(ExceptionUtils.getExceptionStackTraceMessage(ex));
        return erroStr.toString();
    }
}
