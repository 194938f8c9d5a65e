/*
 * Defines the calculation step contract and the factory that builds the ordered list of steps for
 * each task type. create returns new step instances in the order they are meant to run, so a
 * step's position in the list sets when it executes. Each step receives a context and a result
 * manager through setters and runs through execute.
 */
package kd.macc.aca.algox.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.macc.aca.algox.costcalc.ActCalcTaskType;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActCostCalcResultManager;
import kd.macc.aca.algox.realtime.action.CreateRealTimeCalcLogAction;
import kd.macc.aca.algox.realtime.action.RealTimeActCalcAction;
import kd.macc.aca.algox.realtime.action.RealTimeCollectAction;
import kd.macc.aca.algox.realtime.action.RealTimeInitializeAction;
import kd.macc.aca.algox.realtime.action.RealTimeMaterialAction;

public interface IActCalcAction {
	/**
	 * 根据任务类型准备计算动作集合
	 * 
	 * @param calcModel
	 * @param onlycheckresult
	 * @return 计算动作列表
	 */
	public static List<IActCalcAction> create(ActCalcTaskType calcModel, boolean onlycheckresult) {
		List<IActCalcAction> actions = new ArrayList<>(10);
		// Each case appends steps in run order; changing the order of add calls changes the order
		// of execution.
		switch (calcModel) {
		case PeriodEndCalc:

			actions.add(new ActInitializeAction());
			actions.add(new ActCreateCalcReportHeaderAction());
			actions.add(new ActCreateCalcRecordAction());
			// With onlycheckresult set, the extension hooks, plan-date update, checks, result
			// clearing and process calculation are all skipped.
			if(!onlycheckresult){
				actions.add(new ActCalcExtBeforeExecAction());// 扩展点
				actions.add(new ActUpPlanOutBizdateAction());
				actions.add(new ActCostobjectKeycolGenAction());
				actions.add(new ActNestMatAutoReworkAction());
				actions.add(new ActMaterialLvlCalcAction());
				actions.add(new ActCalcCustomAllocStdAction());
				actions.add(new ActCheckAction());//前置检查
				actions.add(new ActCalcResultClearAction());
				actions.add(new ActProcessCalcAction());
			}
			// Analysis runs in both period-end modes, between the calculation steps and the import
			// and adjustment steps.
			actions.add(new ActAnalAction());
			if(!onlycheckresult){
				actions.add(new ActImportFactTransferAction());
				actions.add(new ActWipAdjustBillGenerateAction());
				actions.add(new ActCalcExtAfterExecAction());//扩展点
			}

			actions.add(new ActProfitCenterAction());
			actions.add(new ActAfterCalcAction());
			break;
		// The check-only mode shares initialization, plan-date update, material level, custom
		// allocation standard, check and after-calc steps, without calculation.
		case PeriodEndCalcCheck:

			actions.add(new ActInitializeAction());
			actions.add(new ActCreateCalcRecordAction());
			actions.add(new ActUpPlanOutBizdateAction());
			actions.add(new ActMaterialLvlCalcAction());
			actions.add(new ActCalcCustomAllocStdAction());
			actions.add(new ActCheckAction());
			actions.add(new ActAfterCalcAction());
			break;
		// Real-time calculation uses its own step set and none of the period-end steps.
		case RealTimeCalc:// 实时核算
			actions.add(new CreateRealTimeCalcLogAction());
			actions.add(new RealTimeInitializeAction());
			actions.add(new RealTimeCollectAction());
			actions.add(new RealTimeMaterialAction());
			actions.add(new RealTimeActCalcAction());
			break;
		// Any other task type yields an empty list, so no step runs.
		default:
			break;
		}
		return actions;
	}

	public void setContext(ActCostCalcContext context);

	public void setResultManager(ActCostCalcResultManager resultManager);

	/**
	 * 执行计算
	 */
	public void execute();
}
