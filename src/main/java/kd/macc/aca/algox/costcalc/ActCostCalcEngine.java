/*
 * Runs actual-cost period-end calculation, period-end checking and real-time calculation. Each
 * entry point builds an ActCostCalcContext and an ActCostCalcResultManager, then executes the
 * ordered actions from IActCalcAction.create for its task type until an action asks to skip the
 * rest or the task record is flagged as interrupted. Failures are written into the task record as
 * a failed step (status "3"), and a result with allSuccess false is returned instead of the
 * exception. The period-end calculation's finally block records business metrics, schedules
 * deletion of the 999999-tagged calc results, releases the calculation mutex and refreshes the
 * calc report from the reloaded task record.
 */
package kd.macc.aca.algox.costcalc;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.constants.TerminalCalcCheck;
import kd.macc.aca.algox.costcalc.action.ActCalcCallCalOutException;
import kd.macc.aca.algox.costcalc.action.ActCalcExtAfterExecAction;
import kd.macc.aca.algox.costcalc.action.ActCalcExtBeforeExecAction;
import kd.macc.aca.algox.costcalc.action.IActCalcAction;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcResult;
import kd.macc.aca.algox.costcalc.common.ActTaskRecordHeader;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.utils.AcaAlgoxCostAccountHelper;
import kd.macc.aca.algox.utils.AcaAlgoxTimeUtils;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import kd.macc.aca.algox.utils.CalcReportHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.BatchExcuteHelper;
import kd.macc.cad.common.helper.MaccBizMetricsServiceHelper;
import kd.sdk.macc.aca.extpoint.IActCostCalcPlugin;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.time.DateFormatUtils;

public class ActCostCalcEngine {
	
	private static final Log logger = LogFactory.getLog(ActCostCalcEngine.class);

	/**
	 * 实际成本期末计算
	 * 
	 * @param costCalcArgs
	 */
	public ActCostCalcResult actPeriodEndCalc(ActCostCalcArgs costCalcArgs){
		logger.info(buildLogMessage("ActPeriodEndCalc",costCalcArgs));
		ActCostCalcContext context = new ActCostCalcContext();
		context.setInputArgs(costCalcArgs);
		context.setTaskType(ActCalcTaskType.PeriodEndCalc);
		context.setTaskConfigId(TerminalCalcCheck.CALCTASKID);
		ActCostCalcResultManager resultManager = new ActCostCalcResultManager();

		long start=System.currentTimeMillis();
		// Metric result code: "00" is success, "01" is an unexpected exception, and "02" is an
		// outbound-accounting failure or a returned calc status of "3". recordBizMetrics only
		// counts calc results for "00".
		String resultCode = "00";
		try {
			logger.info("实际成本计算开始：");
			ActCostCalcResult result = doCalculate(context, resultManager);
			logger.info("实际成本计算总耗时：{}",System.currentTimeMillis()-start);
			// Status "3" is the failed status written by writeErrorTaskRecordByParam, so a run
			// whose failure was recorded without being thrown is still reported as "02".
			if ( result!= null&&"3".equals(result.getCalcStatus())){
				resultCode ="02";
			}
			return result;
		} catch (ActCalcCallCalOutException e) {
			resultCode = "02";
			logger.error("实际成本计算-出库核算接口报错：",e);
			writeErroToTaskRecordForActCalcCallCalOutException(costCalcArgs.getTaskRecordId(), e,costCalcArgs);
			return getCalcResult(context, resultManager, false);
		} catch (Exception e) {
			resultCode = "01";
			logger.error("实际成本计算报错：",e);
			writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e,costCalcArgs);
			return getCalcResult(context, resultManager, false);
		} finally{
			recordBizMetrics(costCalcArgs, resultCode, System.currentTimeMillis() - start);
			logger.info("ActPeriodEndCalc-释放网控");
			// Replaces a null manufacturing org id with 0 on the shared args object, so any later
			// reader of these args sees 0 rather than null.
			if(costCalcArgs.getManuOrgId() == null) {
				costCalcArgs.setManuOrgId(0L);
			}
			// The deletion runs on a pool thread, so it may still be running after this method
			// returns, and it reads costCalcArgs at that time.
			ThreadPools.executeOnce("ActDeleteExpiredCalcResultAction.deleteCalcResult", ()-> deleteCalcResult(costCalcArgs));
			// The mutex for the cost account is released on every outcome: success, failure or
			// cancellation.
			AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_CALCULATE,costCalcArgs.getCostAccountId());
			// The task record is reloaded here so the calc report reflects the status written by
			// the actions or by the error handlers above.
			DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(costCalcArgs.getTaskRecordId(),"sca_taskrecord");
			if(taskRecord!=null) {
				CalcReportHelper.updateCalcRreport(costCalcArgs.getCalcReportId(), taskRecord);
			}
		}
	}

	/**
	 * Builds metric labels from the org, cost account and period names, using "" when a lookup
	 * returns null. Any exception is logged and swallowed, so metric problems never change the
	 * calculation result.
	 */
	private void recordBizMetrics(ActCostCalcArgs costCalcArgs, String resultCode, long elapsed) {
		try {
			Map<String, String> labels = new HashMap<>();

			String orgName = "";
			DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(costCalcArgs.getOrgId(), "bos_org");
			if (orgDyn != null) {
				orgName = orgDyn.getString("name");
			}
			labels.put("orgName", orgName);

			String costAccountName = "";
			DynamicObject costAccountDyn = AcaAlgoxCostAccountHelper.getCostAccount(costCalcArgs.getCostAccountId());
			if (costAccountDyn != null) {
				costAccountName = costAccountDyn.getString("name");
			}
			labels.put("costAccountName", costAccountName);

			String periodName = "";
			DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(costCalcArgs.getPeriodId(), "bd_period");
			if (periodDyn != null) {
				periodName = periodDyn.getString("name");
			}
			labels.put("periodName", periodName);

			labels.put("resultCode", resultCode);

			int calcResultCount = 0;
			// The stored calc results are counted only on success; for "01" and "02" dataCount
			// stays 0.
			if ("00".equals(resultCode)) {
				QFilter calcResultFilter = new QFilter("org", "=", costCalcArgs.getOrgId());
				calcResultFilter.and("costaccount", "=", costCalcArgs.getCostAccountId());
				calcResultFilter.and("period", "=", costCalcArgs.getPeriodId());
				List<Object> calcResultIds = QueryServiceHelper.queryPrimaryKeys("aca_calcresult", calcResultFilter.toArray(), null, -1);
				if (calcResultIds != null) {
					calcResultCount = calcResultIds.size();
				}
			}
			labels.put("dataCount", String.valueOf(calcResultCount));

			labels.put("cost", String.valueOf(elapsed));

			MaccBizMetricsServiceHelper.record("aca", "aca_terminalcalwizards", "aca_actcost", new Date(), labels, elapsed);
		} catch (Exception e) {
			logger.error("recordBizMetrics error", e);
		}
	}

	/**
	 * Deletes, in batches of 500, the aca_calcresult rows of this org and period whose cost
	 * account is 999999.
	 */
	private void deleteCalcResult(ActCostCalcArgs costCalcArgs) {
		QFilter filter = new QFilter("org", "=", costCalcArgs.getOrgId());
		filter.and("costaccount", "=", 999999L);
		filter.and("period", "=", costCalcArgs.getPeriodId());
		BatchExcuteHelper.batchDelete("aca_calcresult", filter, 500, true);
		logger.info("【实际成本计算】删除计算结果单的记录999999标识的记录");
	}


	/**
	 * 实际成本期末检查
	 * 
	 * @param costCalcArgs
	 */
	public ActCostCalcResult actPeriodEndCalcCheck(ActCostCalcArgs costCalcArgs){
		logger.info(buildLogMessage("ActPeriodEndCalcCheck",costCalcArgs));
		// Puts the caller's args into check-only mode (checkWay 0, calc false). The args object is
		// changed in place, not copied.
		costCalcArgs.setCheckWay(0);
		costCalcArgs.setCalc(false);
		ActCostCalcContext context = new ActCostCalcContext();
		context.setInputArgs(costCalcArgs);
		context.setTaskType(ActCalcTaskType.PeriodEndCalcCheck);
		context.setTaskConfigId(TerminalCalcCheck.CALCTASKID);
		ActCostCalcResultManager resultManager = new ActCostCalcResultManager();

		// Unlike actPeriodEndCalc, this method records no metrics, releases no mutex and does not
		// update the calc report.
		try {
			return doCalculate(context, resultManager);
		}  catch (Exception e) {
			logger.error(e);
			writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e,costCalcArgs);
			return getCalcResult(context, resultManager, false);
		}
	}
	
	/**
	 * 实时成本计算：按 doCalculate 的方式逐个执行实时核算的动作（IActCalcAction.create(RealTimeCalc)）。
	 * 出错时错误写入实时计算日志和返回结果。
	 *
	 * @param realTimeArgs 实时核算参数（RealTimeCostCalcArgs.fromJSONString）
	 */
	public kd.macc.aca.algox.realtime.RealTimeCostCalcResult actRealTimeCalc(
			kd.macc.aca.algox.realtime.RealTimeCostCalcArgs realTimeArgs) {
		// Real-time runs use their own input args. They have no plugin proxy, no interrupt check
		// and no per-action timing, and getCalcResult is not used.
		ActCostCalcContext context = new ActCostCalcContext();
		context.setRealTimeInputArgs(realTimeArgs);
		context.setTaskType(ActCalcTaskType.RealTimeCalc);
		ActCostCalcResultManager resultManager = new ActCostCalcResultManager();
		try {
			// Passes false where doCalculate passes the input args' only-check-result flag.
			for (IActCalcAction action : IActCalcAction.create(ActCalcTaskType.RealTimeCalc, false)) {
				action.setContext(context);
				action.setResultManager(resultManager);
				action.execute();
				if (resultManager.isSkipNextAction()) {
					break;
				}
			}
		} catch (Exception e) {
			logger.error("实时成本计算报错：", e);
			// Uses the exception message when it is present. Otherwise it falls back to
			// wrapExceptionErrorInfo, which supplies a cause message plus the stack trace.
			String error = StringUtils.isEmpty(e.getMessage()) ? wrapExceptionErrorInfo(e) : e.getMessage();
			kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper.insertCalcErrorInfo(realTimeArgs.getCalcLogId(), 0L, error);
			resultManager.getRealTimeResult().setErrorTip(error);
		}
		// The same real-time result object is returned on success and on failure; on failure it
		// carries the error tip.
		return resultManager.getRealTimeResult();
	}

	/**
	 * Runs the actions in order. Before each one, if a task record exists, it checks the interrupt
	 * flag; when set, it marks the record "99" (cancelled) and stops, and getCalcResult then
	 * reports "99". It still returns with isSuccess true when cancelled or skipped early.
	 */
	private ActCostCalcResult doCalculate(ActCostCalcContext context,
			ActCostCalcResultManager resultManager) {
		PluginProxy<IActCostCalcPlugin> pluginProxy = null;
		// The extension plugin proxy is created only for period-end calculation. For other task
		// types, the before and after extension actions receive null.
		if(context.getTaskType()== ActCalcTaskType.PeriodEndCalc) {
			pluginProxy = PluginProxy.create(null, IActCostCalcPlugin.class, "MACC_ACA_COSTCALC", null);
			logger.info("成本计算扩展插件，pluginList：{}",pluginProxy.getPlugins());
		}
		logger.info("context.getTaskType() "+context.getTaskType());
		List<IActCalcAction> actions = IActCalcAction.create(context.getTaskType(), context.getInputArgs().isOnlycheckresult());
		logger.info("context.getTaskType() "+actions.size());
		for (IActCalcAction action : actions) {
			ActTaskRecordHeader taskRecord = resultManager.getTaskRecorder().getTaskRecord();
			if(taskRecord!=null) {
				boolean interrupt = CalcCheckHelper.calcIsInterrupt(taskRecord.getId());
				if(interrupt) {
					resultManager.getTaskRecorder().getTaskRecord().setStatus("99");//已取消
					break;
				}
			}
			action.setContext(context);
			action.setResultManager(resultManager);
			if (action instanceof ActCalcExtAfterExecAction) {
				((ActCalcExtAfterExecAction) action).setPluginProXy(pluginProxy);
			} else if (action instanceof ActCalcExtBeforeExecAction) {
				((ActCalcExtBeforeExecAction) action).setPluginProXy(pluginProxy);
			}
			logger.info("实际成本计算doAction：{}，开始",action.getClass());
			long start=System.currentTimeMillis();
			action.execute();
			logger.info("实际成本计算doAction结束：{}，结束：耗时：{}",action.getClass(),System.currentTimeMillis()-start);
			// An action can end the run early through the result manager; the remaining actions
			// are not executed.
			if(resultManager.isSkipNextAction()){
				break;
			}
		}
		return getCalcResult(context, resultManager, true);
	}
	
	/**
	 * For a check task, status is "3" if any check failed, else "5" if any reminders exist, else
	 * "4". For example, 0 failures and 2 reminders give "5". Otherwise the status is copied from
	 * the task record when one is loaded.
	 */
	private ActCostCalcResult getCalcResult(ActCostCalcContext context, ActCostCalcResultManager resultManager, boolean isSuccess){
		ActCostCalcResult result = resultManager.buildResult();
		result.setAllSuccess(isSuccess);
		if(context.getTaskType() == ActCalcTaskType.PeriodEndCalcCheck) {
			String checkSattus = "4";
			if(context.getCheckNoPassCount()>0) {
				checkSattus = "3";
			}else if(context.getCheckRemaindCount()>0) {
				checkSattus = "5";
			}
			result.setCalcStatus(checkSattus);
		}else if (resultManager.getTaskRecorder().getTaskRecord() != null) {
			// The calculation status comes from the task record, including cancelled ("99") and
			// failed ("3") runs; a run that failed before its task record was loaded has none.
			result.setCalcStatus(resultManager.getTaskRecorder().getTaskRecord().getStatus());
		}
		// These ids come straight from the input args, so the caller can locate the report, check
		// result and task record whatever the outcome.
		result.setCalcReportId(context.getInputArgs().getCalcReportId());
		result.setCheckResultId(context.getInputArgs().getCheckResultId());
		result.setTaskRecordId(context.getInputArgs().getTaskRecordId());
		return result;
	}
	/**
	 * 将出库核算的异常信息写入到任务进度记录中
	 * 
	 * @param taskRecordId 任务id
	 * @param ex 计算异常
	 */
	private void writeErroToTaskRecordForActCalcCallCalOutException(Long taskRecordId, ActCalcCallCalOutException ex,ActCostCalcArgs args) {
		
		// Without a task record id there is nowhere to write the error, so nothing is saved.
		if(taskRecordId==null || ex==null) {
			return ;
		}
		//失败的物料信息
		Map<Long, Map<String, String>> failMatInfosMap = ex.getFailMatInfosMap();
		
		// The count is the number of entries in the failed-material map. For example, a map with 3
		// entries gives "共有  3 个物料出库核算失败…".
		String error = String.format(ResManager.loadKDString("共有  %s 个物料出库核算失败，请联查出库核算报告。", "ActCostCalcEngine_9",
				"macc-aca-algox", new Object[0]), failMatInfosMap.size());
		// 出库核算报告联查参数
		JSONObject params = new JSONObject();
		//出库核算开始时间
		Date startTime = ex.getStartTime();
		//出库核算结束时间
		Date endTime = ex.getEndTime();
		// The start and end times are formatted as ISO date-times. Together with the org and cost
		// account, they form the parameters that the failed step passes to the outbound-accounting
		// report.
		params.accumulate("startTime",DateFormatUtils.ISO_DATETIME_FORMAT.format(startTime));
		params.accumulate("endTime", DateFormatUtils.ISO_DATETIME_FORMAT.format(endTime));
		params.accumulate("orgId",args.getOrgId());//组织id
		params.accumulate("costaccountId",args.getCostAccountId());//核算id
		
		String jsonStr = params.toString();
		logger.info("writeErroToTaskRecordForActCalcCallCalOutException:" +jsonStr);
		//出库核算-》指向cal表
		writeErrorTaskRecordByParam(taskRecordId, args, error, jsonStr,"cal_calculateoutrpt");
	}

	/**
	 * 将异常信息写入到任务进度记录中
	 * 
	 * @param taskRecordId 任务id
	 * @param ex 计算异常
	 */
	private void writeErroToTaskRecord(Long taskRecordId, Exception ex,ActCostCalcArgs args) {
		if(taskRecordId==null || ex==null) {
			return ;
		}
		// Defaults are the generic localized message and the wrapped message plus stack trace.
		// Only a business exception with a non-empty message replaces both.
		String errormsg = ResManager.loadKDString("出现异常，请联系技术支持人员。", "ActCostCalcEngine_10",
				"macc-aca-algox", new Object[0]);
		String errInfo = wrapExceptionErrorInfo(ex);

		if (ex instanceof KDBizException) {// 若为业务异常，则提示异常信息
			if (!StringUtils.isEmpty(ex.getMessage())) {
				errormsg = ex.getMessage();
				errInfo = ex.getMessage();
			}
		}
		else if(ex instanceof AlgoException ) {//AlgoException 时在其原因链中查找业务异常
			// Walks the cause chain and stops at the first KDBizException or at the chain's end.
			// Since i drops from 5 to -1 over non-matching causes, at most six causes are
			// examined.
			int i = 5;//5次层次去定位是否存在KDBizExcetion
			Throwable th = ex;
			while (th.getCause()!=null) {
				th = th.getCause();
				if(th instanceof KDBizException) {
					break;
				}
				--i;
				if (i<0) {
					break;
				}
			}
			if (th instanceof KDBizException) {
				if (!StringUtils.isEmpty(th.getMessage()))
				{
					errormsg = th.getMessage();
					errInfo = th.getMessage();
				}
			}
		}
		// No next entity is passed, so errInfo is appended to the step's existing subparam_tag
		// rather than replacing it.
		writeErrorTaskRecordByParam(taskRecordId, args, errormsg, errInfo,null);

	}
	
	/**
	 * Marks the task record failed: progress 100, status "3", and elapsed seconds since starttime.
	 * It then picks one step entry to mark failed, with the error detail and parameters, and saves
	 * the record.
	 */
	private void writeErrorTaskRecordByParam(Long taskRecordId, ActCostCalcArgs args, String errInfo,String subParam,String subNextEntity) {
		DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(
				taskRecordId, "sca_taskrecord",
				"id,progress,time,starttime,status,nextpagepara,entryentity.seq,entryentity.subname,"
				+"entryentity.detailconfig,entryentity.substatus,"
				+"entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subnextentity,entryentity.subparam,entryentity.subparam_tag");
		if(record == null) return;
		Long time = AcaAlgoxTimeUtils.getSecond(record.getDate("starttime"), new Date());
		// A failure within the same second would show 0 seconds, so the elapsed time is raised to
		// 1.
		if(Long.compare(0, time) == 0) time = 1L;
		record.set("progress", 100);
		record.set("time",time);
		record.set("status","3");
		// The page parameters carry the calculation keys, with all success and failure counts
		// zeroed.
		if(args !=null) {
			JSONObject pagePara = new JSONObject();
			pagePara.accumulate("orgId", args.getOrgId());
			pagePara.accumulate("costAccountId", args.getCostAccountId());
			pagePara.accumulate("periodId", args.getPeriodId());
			pagePara.accumulate("manuorgId", args.getManuOrgId() == null?0L:args.getManuOrgId().longValue());
			pagePara.accumulate("time", time);
			pagePara.accumulate("checkFailCount", 0);
			pagePara.accumulate("failCcCount", 0);
			pagePara.accumulate("successCcCount", 0);
			pagePara.accumulate("successCoCount", 0);
			pagePara.accumulate("checkResultId", args.getCheckResultId());
			pagePara.accumulate("calcReportId", args.getCalcReportId());
			record.set("nextpagepara", pagePara.toString());
		}
		// A step entry with substatus "2" (running) wins immediately; otherwise the first "1"
		// (pending) is used. For example, statuses [1,1,2] select the third entry and [0,1,1]
		// select the second.
		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
		DynamicObject doingEntry = null;
		//优先寻找执行中的，其次待执行的
		for(DynamicObject entry:entrys) {
			if("2".equals(entry.getString("substatus"))) {
				doingEntry = entry;
				break;
			}else if (doingEntry == null && "1".equals(entry.getString("substatus"))) {
				doingEntry = entry;
			}
		}

		// If no entry is running or pending, the last entry is used; if there are no entries, a
		// "计算失败" entry is added.
		if (doingEntry == null) {
			if (!entrys.isEmpty()) {//获取最后的
				doingEntry = entrys.get(entrys.size() - 1);
			} else {//新增
				doingEntry = entrys.addNew();
				doingEntry.set("subname",ResManager.loadKDString("计算失败", "ActCostCalcEngine_11",
						"macc-aca-algox", new Object[0]));
				doingEntry.set("seq", entrys.size() + 1);
			}
		}
		if(doingEntry!=null) {
			// A subtime of 0 means the step never started, so a start time is stamped now and
			// subtime set to 1.
			if(doingEntry.getInt("subtime") == 0) {
				doingEntry.set("substarttime", new Date());
				doingEntry.set("subtime", "1");
			}
			doingEntry.set("substatus", "3");//失败
			// The detail field is cut to its first 255 characters.
			doingEntry.set("detail", errInfo.length()>255? errInfo.substring(0,255):errInfo);
			//判断信息是否为空
			if(StringUtils.isNotEmpty(subNextEntity)) {
				doingEntry.set("subnextentity", subNextEntity);
			}
			String infoMsg = doingEntry.getString("subparam_tag");
			//补充链接合成字符串
			if(StringUtils.isNotEmpty(subNextEntity) && "cal_calculateoutrpt".equals(subNextEntity)) {
				infoMsg=subParam;
			}else {
				infoMsg += subParam;
			}
			// The "view details" prompt is shown only when the message contains the localized
			// "出现异常" text, as the generic message does; otherwise subparam is cleared.
			if (errInfo.contains(ResManager.loadKDString("出现异常", "ActCostCalcEngine_13", "macc-aca-algox", new Object[0]))){
				doingEntry.set("subparam", ResManager.loadKDString("请点击右边按钮查看详情。", "ActCostCalcEngine_14", "macc-aca-algox", new Object[0]));
			}else{
				doingEntry.set("subparam", "");
			}
			// The tag is capped at 2,000,000 characters before saving.
			doingEntry.set("subparam_tag", org.apache.commons.lang3.StringUtils.substring(infoMsg, 0, 2000000));	
		}
		SaveServiceHelper.save(new DynamicObject[] {record});
	}
	
	/**
	 * The first line is the cause's message if there is a cause, else the exception's own
	 * localized message or "". The full stack trace of the exception follows.
	 */
	public String wrapExceptionErrorInfo(Exception ex) {
		StringBuilder erroStr = new StringBuilder();
		String errormsg = (ex.getCause() == null ? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage()) : ex.getCause().getMessage());
		erroStr.append(errormsg).append("\n");
		erroStr.append(ExceptionUtils.getExceptionStackTraceMessage(ex));
		return erroStr.toString();
	}
	

	/**
	 * Builds a one-line log prefix of the entry name, calc flag, check result, org, cost account
	 * and period; a trailing ", " is left on the end.
	 */
	private String buildLogMessage(String mothedName, ActCostCalcArgs costCalcArgs) {
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("实际成本计算-", "ActCostCalcEngine_12", "macc-aca-algox", new Object[0])).append(mothedName).append(": ");
		sb.append("isCalc=").append(costCalcArgs.getCalc()).append(", ");
		sb.append("checkResult=").append(costCalcArgs.getCheckResultId()).append(", ");
		sb.append("org=").append(costCalcArgs.getOrgId()).append(", ");
		sb.append("costAcct=").append(costCalcArgs.getCostAccountId()).append(", ");
		sb.append("period=").append(costCalcArgs.getPeriodId()).append(", ");
		return sb.toString();
	}

}
