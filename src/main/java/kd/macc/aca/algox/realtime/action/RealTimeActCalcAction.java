/*
 * Connects the real-time args to the period-end calculation. The resolved org, account,
 * manufacturing org, period, currency and task record go into a fresh ActCostCalcArgs. The
 * period-end actions then run in order against their own context and result manager. Afterwards
 * the task record id is copied back, and the real-time result is marked failed when the task
 * record's status is "3".
 */
package kd.macc.aca.algox.realtime.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.constants.TerminalCalcCheck;
import kd.macc.aca.algox.costcalc.ActCalcTaskType;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActCostCalcResultManager;
import kd.macc.aca.algox.costcalc.action.AbstractActCalcAction;
import kd.macc.aca.algox.costcalc.action.ActAfterCalcAction;
import kd.macc.aca.algox.costcalc.action.ActCalcCustomAllocStdAction;
import kd.macc.aca.algox.costcalc.action.ActCalcResultClearAction;
import kd.macc.aca.algox.costcalc.action.ActCreateCalcRecordAction;
import kd.macc.aca.algox.costcalc.action.ActCostobjectKeycolGenAction;
import kd.macc.aca.algox.costcalc.action.ActCreateCalcReportHeaderAction;
import kd.macc.aca.algox.costcalc.action.ActInitializeAction;
import kd.macc.aca.algox.costcalc.action.ActMaterialLvlCalcAction;
import kd.macc.aca.algox.costcalc.action.ActProcessCalcAction;
import kd.macc.aca.algox.costcalc.action.IActCalcAction;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeCostCalcResult;

/**
 * Last real-time action: calculates the actual cost from the period begin up to the collection end
 * with the actions of the period-end chain that prepare and calculate (initialise, report, task
 * record, key columns, material levels, custom allocation standards, result clearing, layer
 * calculation, closing), on the data collected by the earlier real-time actions. The pre-checks,
 * the analysis, the extension plug-ins and the bills that period end generates (completion
 * transfer, WIP adjustment, profit centre) are left out. Does nothing when an earlier action
 * switched the calculation off.
 */
public class RealTimeActCalcAction extends AbstractActCalcAction {

    private static final Log logger = LogFactory.getLog(RealTimeActCalcAction.class);

    @Override
    protected void doExecute() {
        RealTimeCostCalcArgs rtArgs = getContext().getRealTimeInputArgs();
        // Returning here leaves the real-time result as it stands. Success stays true unless an
        // earlier action cleared it.
        if (!rtArgs.getCalc()) {
            return;
        }
        // The period-end actions work on this separate args object. Only the task record id
        // reaches the real-time args, through the copy-back below.
        ActCostCalcArgs args = new ActCostCalcArgs();
        args.setOrgId(rtArgs.getOrgId());
        args.setCostAccountId(rtArgs.getCostAccountId());
        args.setManuOrgId(rtArgs.getManuOrgId());
        args.setPeriodId(rtArgs.getPeriodId());
        args.setCurrencyId(rtArgs.getCurrencyId());
        args.setTaskRecordId(rtArgs.getTaskRecordId());
        args.setCalc(true);
        // the materials were sent to out-calculation by RealTimeMaterialAction
        args.setAllInvMatCalout(false);

        ActCostCalcContext context = new ActCostCalcContext();
        context.setInputArgs(args);
        context.setTaskType(ActCalcTaskType.PeriodEndCalc);
        context.setTaskConfigId(TerminalCalcCheck.CALCTASKID);
        // This manager is separate from getResultManager(). Its skip flag and task recorder belong
        // to this chain only, and the real-time result is read from the outer manager.
        ActCostCalcResultManager resultManager = new ActCostCalcResultManager();

        List<IActCalcAction> actions = new ArrayList<>(10);
        actions.add(new ActInitializeAction());
        actions.add(new ActCreateCalcReportHeaderAction());
        actions.add(new ActCreateCalcRecordAction());
        actions.add(new ActCostobjectKeycolGenAction());
        actions.add(new ActMaterialLvlCalcAction());
        actions.add(new ActCalcCustomAllocStdAction());
        actions.add(new ActCalcResultClearAction());
        actions.add(new ActProcessCalcAction());
        actions.add(new ActAfterCalcAction());
        for (IActCalcAction action : actions) {
            action.setContext(context);
            action.setResultManager(resultManager);
            action.execute();
            // This runs right after ActInitializeAction executes. Whatever dates that action set
            // for the period, every later action sees the collection end as the end date.
            if (action instanceof ActInitializeAction) {
                // the real-time calculation runs from the period begin to the collection end
                args.setEndDate(rtArgs.getEndDate());
            }
            // When an action asks to skip, the chain ends and later actions, ActAfterCalcAction
            // included, do not run. The task record id copy-back and the status check below still
            // run.
            if (resultManager.isSkipNextAction()) {
                break;
            }
        }
        // Copied back so the real-time args hold the task record id this chain ended with, which
        // can differ from the id passed in.
        rtArgs.setTaskRecordId(args.getTaskRecordId());
        RealTimeCostCalcResult result = getResultManager().getRealTimeResult();
        // With no task record the status is null, and a null status is not treated as a failure.
        String status = resultManager.getTaskRecorder().getTaskRecord() == null ? null
                : resultManager.getTaskRecorder().getTaskRecord().getStatus();
        // "3" is the failed code that CalcReportResultEnum.CALCREPORT_FAIL also uses. Any other
        // status, null included, leaves success unchanged.
        if ("3".equals(status)) {
            result.setSuccess(false);
        }
        logger.info("实时成本计算完成：calcLogId={}, taskRecordId={}, calcReportId={}, status={}", rtArgs.getCalcLogId(),
                args.getTaskRecordId(), args.getCalcReportId(), status);
    }
}
