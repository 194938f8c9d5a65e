/*
 * Base for cost-calculation steps: it holds the calculation context and the result manager, which
 * callers must set before execute runs, because the helpers read both. execute simply hands off to
 * the subclass's doExecute. The helpers turn null into a zero decimal, build algorithm keys from
 * the class name, and write task-record progress through the result manager's task recorder. After
 * each such write they reload the task record and push it into the calculation report.
 */
package kd.macc.aca.algox.costcalc.action;

import java.math.BigDecimal;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActCostCalcResultManager;
import kd.macc.aca.algox.utils.CalcReportHelper;

public abstract class AbstractActCalcAction implements IActCalcAction {
	
	private ActCostCalcContext context;
	private ActCostCalcResultManager resultManager;

	public ActCostCalcContext getContext() {
		return context;
	}

	@Override
	public void setContext(ActCostCalcContext context) {
		this.context = context;
	}


	public ActCostCalcResultManager getResultManager() {
		return resultManager;
	}

	@Override
	public void setResultManager(ActCostCalcResultManager resultManager) {
		this.resultManager = resultManager;
	}

	/**
	 * Final, so every action is entered the same way and subclasses put their work in doExecute.
	 */
	@Override
	public final void execute() {
		doExecute();
	}

	protected abstract void doExecute();

	/**
	 * Null becomes zero, so callers can add amounts without null checks; any non-null value must
	 * already be a BigDecimal, or the cast throws ClassCastException.
	 */
	protected BigDecimal getBigDecimal(Object data) {
		return data == null ? BigDecimal.ZERO : (BigDecimal) data;
	}

	/**
	 * The class name and method name are joined with no separator, giving one key per action class
	 * and method.
	 */
	protected String getAlgoKey(String methodName) {
		return this.getClass().getName() + methodName;
	}

	/**
	 * 更新任务记录明细
	 * 
	 * @param taskConfigDetailId 任务配置-详情ID
	 * @param status             状态 （未确认，已确认；初始化，进行，成功，失败）
	 * @param seq                排序
	 */
	protected synchronized void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq) {
		// Delegates to the four-argument form with a null detail text.
		upateTaskRecordDetail(taskConfigDetailId, status, seq, null);
	}

	/**
	 * 更新任务记录明细
	 * 
	 * @param taskConfigDetailId 任务配置-详情ID
	 * @param status             状态 （未确认，已确认；初始化，进行，成功，失败）
	 * @param seq                排序
	 * 
	 */
	protected synchronized void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail) {
		// Synchronized on this action instance, so concurrent calls on the same action run the
		// recorder write and report refresh one at a time.
		resultManager.getTaskRecorder().upateTaskRecordDetail(taskConfigDetailId, status, seq, detail);
		
		// The task record is reloaded from cache after the write and, when found, copied into the
		// calculation report; when it is missing, the report is left as it was.
		DynamicObject taskRecord = BusinessDataServiceHelper.loadSingleFromCache(context.getInputArgs().getTaskRecordId(), "sca_taskrecord");
		if(taskRecord != null) {
			CalcReportHelper.updateCalcRreport(context.getInputArgs().getCalcReportId(), taskRecord);
		}
	}

	/**
	 * 保存任务记录明细
	 * 
	 * @param item          检查项
	 * @param taskDetailId  任务详情id
	 * @param status        状态
	 * @param bigtext       额外信息
	 * @return              任务记录明细id、实体行id
	 */
	protected synchronized Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String item, Long taskDetailId, String status, String bigtext) {
		// The report refresh matches the update method above, and the recorder's tuple is returned
		// unchanged.
		Tuple2<Integer, Long> tuple = resultManager.getTaskRecorder().saveTaskRecordEntryRtEntryId(item, taskDetailId, status, bigtext);
		
		DynamicObject taskRecord = BusinessDataServiceHelper.loadSingleFromCache(context.getInputArgs().getTaskRecordId(), "sca_taskrecord");
		if(taskRecord != null) {
			CalcReportHelper.updateCalcRreport(context.getInputArgs().getCalcReportId(), taskRecord);
		}
		return tuple;
	}
}
