/*
 * Creates and updates calculation report records: a header is saved first and its id returned,
 * then later calls reload it by that id, append or rebuild its entry rows, and save it again each
 * time. initCalcReport and initCostReductReport create headers of two different report entities.
 * updateCalcRreport mirrors a task record's rows into the report, while updateCheckResult,
 * updateCalcReport and appendIterationSummary each append one row. getSucByCalcReportId counts
 * distinct cost objects and cost centers among the calculation results that reference a report.
 */
package kd.macc.aca.algox.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.CalcReportResultEnum;

import net.sf.json.JSONObject;

public class CalcReportHelper {

	public static Long initCalcReport(Long taskId, IDataModel model, String taskType) {
		// Without a model there is nothing to copy org, account, period and scheme from, so no
		// report is created and the caller gets null instead of an id.
		if (model == null) {
			return null;
		}

		DynamicObject newCalcReport = BusinessDataServiceHelper.newDynamicObject("aca_calcreport");
		Long id = ID.genLongId();
		newCalcReport.set("id", id);
		newCalcReport.set("billtype", taskType);
		newCalcReport.set("org", (DynamicObject) model.getValue("org"));
		newCalcReport.set("costaccount", (DynamicObject) model.getValue("costaccount"));
		newCalcReport.set("period", (DynamicObject) model.getValue("period"));
		newCalcReport.set("executor", Long.valueOf(RequestContext.get().getCurrUserId()));
		newCalcReport.set("calcdate", TimeServiceHelper.now());
		newCalcReport.set("calscheme", (DynamicObject) model.getValue("calscheme"));
		// The bill number comes from the coding rule for the report entity, using a blank object
		// of that entity; if the rule returns no number, the report is saved without one.
		String[] numberArr = CodeRuleServiceHelper.getBatchNumber("aca_calcreport",
				BusinessDataServiceHelper.newDynamicObject("aca_calcreport"), "", 1);
		if (numberArr.length > 0) {
			newCalcReport.set("billno", numberArr[0]);
		}
		// Progress and elapsed time start at zero and are overwritten later from the task record
		// by updateCalcRreport.
		newCalcReport.set("billstatus", "C");
		newCalcReport.set("progress", Integer.valueOf(0));
		newCalcReport.set("usetime", Long.valueOf(0));
		newCalcReport.set("type", "2");
		// The header is saved at once because every update method loads it by this id.
		SaveServiceHelper.save(new DynamicObject[] { newCalcReport });
		return id;
	}

	public static Long initCostReductReport(Long taskId, JSONObject paramObj) {
		// The task configuration supplies only the report's task name.
		DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
		DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
		// 创建报告
		Long id = DBServiceHelper.genGlobalLongId();
		calcReport.set("id", id);
		calcReport.set("taskname", taskConfig.getString("name"));
		calcReport.set("starttime", TimeServiceHelper.now());
		calcReport.set("usetime", Integer.valueOf(0));
		calcReport.set("type", "2");
		calcReport.set("progress", Integer.valueOf(0));
		calcReport.set("billtype", "2");
		calcReport.set("executor", RequestContext.get().getUserId());
		calcReport.set("currency", Long.valueOf(paramObj.getLong("currency")));

		// 获取计算对象参数
		calcReport.set("org", Long.valueOf(paramObj.getLong("calOrgId")));
		calcReport.set("costaccount", Long.valueOf(paramObj.getLong("costAccountId")));
		// Without a manufacturing org in the parameters, the production org is stored as 0 rather
		// than left unset.
		if (paramObj.containsKey("manuOrgId")) {
			calcReport.set("prdorg", Long.valueOf(paramObj.getLong("manuOrgId")));
		} else {
			calcReport.set("prdorg", Integer.valueOf(0));
		}
		calcReport.set("period", Long.valueOf(paramObj.getLong("periodId")));
		SaveServiceHelper.save(new DynamicObject[] { calcReport });
		return id;
	}

	/**
	 * Replaces the entries that mirror the task record with the task record's entries, numbering seq
	 * from 1 in iteration order; other entries follow them.
	 */
	public static void updateCalcRreport(Long calcReportId, DynamicObject taskRecord) {
		DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "aca_calcreport");
		// Time, progress and status are copied from the task record on every call, replacing the
		// values set at creation.
		calcReport.set("usetime", taskRecord.get("time"));
		calcReport.set("progress", taskRecord.get("progress"));
		calcReport.set("type", taskRecord.get("status"));
		DynamicObjectCollection calcReportEntry = calcReport.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection taskRecordEntry = taskRecord.getDynamicObjectCollection("entryentity");
		// entries that mirror no task record row (the iteration summary) are kept after the mirrored ones
		Set<Long> rowIds = new HashSet<>();
		for (DynamicObject recordEntry : taskRecordEntry) {
			rowIds.add(recordEntry.getLong("id"));
		}
		List<DynamicObject> kept = new java.util.ArrayList<>();
		for (DynamicObject entry : calcReportEntry) {
			if (!rowIds.contains(entry.getLong("id"))) {
				kept.add(entry);
			}
		}
		// The kept entries were collected before clearing, so they survive, and the mirrored rows
		// are rebuilt from scratch. For example, a task record with 3 rows and a report holding
		// those 3 plus one summary row gives seq 1 to 3 for the task rows and seq 4 for the
		// summary.
		calcReportEntry.clear();
		int seq = 1;
		for (DynamicObject recordEntry : taskRecordEntry) {
			DynamicObject report = calcReportEntry.addNew();
			report.set("id", Long.valueOf(recordEntry.getLong("id")));
			report.set("item", recordEntry.getString("subname"));
			report.set("result", recordEntry.getString("substatus"));
			report.set("cnsmtime", recordEntry.getString("subtime"));
			report.set("checkdesc", recordEntry.getString("detail"));
			report.set("subnextentity", recordEntry.getString("subnextentity"));
			// A null tag stores a single space; otherwise subparam gets only the first 2000
			// characters, and the full tag text goes to bigtext_tag.
			report.set("subparam",
					recordEntry.getString("subparam_tag") == null ? Character.valueOf(' ')
							: StringUtils.substring(recordEntry.getString("subparam_tag"), 0, 2000));
			report.set("seq", Integer.valueOf(seq));
			report.set("bigtext", recordEntry.getString("subparam"));
			report.set("bigtext_tag", recordEntry.getString("subparam_tag"));
			seq++;
		}
		for (DynamicObject entry : kept) {
			entry.set("seq", Integer.valueOf(seq++));
			calcReportEntry.add(entry);
		}
		SaveServiceHelper.save(new DynamicObject[] { calcReport });
	}

	public static void updateCheckResult(Long calcReportId, int seq, String item, Date startTime, Long checkResultId) {
		DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "aca_calcreport");
		DynamicObjectCollection entrys = calcReport.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entrys.addNew();
		// Each call adds a new row with a fresh id, so repeated calls for the same item accumulate
		// rows instead of replacing one.
		entry.set("id", Long.valueOf(ID.genLongId()));
		entry.set("seq", Integer.valueOf(seq));
		entry.set("item", item);
		entry.set("cnsmtime", Long.valueOf(AcaAlgoxTimeUtils.getMilliSecond(startTime, TimeServiceHelper.now())));

		// The result depends only on whether the referenced check result has any failures; zero
		// failures means pass.
		int failCount = AcaAlgoxCheckHelper.getCheckFailCount(checkResultId);
		if (failCount == 0) {
			entry.set("result", CalcReportResultEnum.CALCREPORT_PASS.getValue());
		} else {
			entry.set("result", CalcReportResultEnum.CALCREPORT_NOPASS.getValue());
			entry.set("checkdesc",
					ResManager.loadKDString("详情", "CalcReportHelper_0", "macc-aca-algox", new Object[0]));
			// On failure the row carries the check result id as JSON text, such as
			// {"checkResultId":"123"}, next to a localized details label.
			JSONObject pagePara = new JSONObject();
			pagePara.accumulate("checkResultId", String.valueOf(checkResultId));
			entry.set("param", pagePara.toString());
		}

		SaveServiceHelper.save(new DynamicObject[] { calcReport });
	}

	public static void updateCalcReport(Long calcReportId, int seq, String item, Date startTime,
			CalcReportResultEnum result, Exception e) {
		DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "aca_calcreport");
		DynamicObjectCollection entrys = calcReport.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entrys.addNew();
		entry.set("id", Long.valueOf(ID.genLongId()));
		// A seq of 0 means append at the end. After addNew the size already counts the new row, so
		// a report with 3 entries gives the new row seq 4.
		entry.set("seq", Integer.valueOf(seq != 0 ? seq : entrys.size()));
		entry.set("item", item);
		entry.set("cnsmtime", Long.valueOf(AcaAlgoxTimeUtils.getMilliSecond(startTime, TimeServiceHelper.now())));
		entry.set("result", result.getValue());
		// The description holds the exception's cause, printed as null when there is none,
		// followed by one stack frame per line, cut to the first 255 characters.
		if ((e != null) && (e.getStackTrace() != null) && (e.getStackTrace().length > 0)) {
			StringBuilder erroStr = new StringBuilder();
			erroStr.append(e.getCause()).append('\n');
			for (StackTraceElement traceElement : e.getStackTrace()) {
				erroStr.append(traceElement).append('\n');
			}
			entry.set("checkdesc", erroStr.length() > 255 ? erroStr.substring(0, 255) : erroStr.toString());
		}
		SaveServiceHelper.save(new DynamicObject[] { calcReport });
	}

	public static Map<String, Integer> getSucByCalcReportId(Long calcReportId) {
		String algoKey = "kd.macc.aca.algox.utils.getSucByCalcReportId";
		// Only results tied to this report are read; if there are none, both counts are 0.
		QFilter qfCalcReport = new QFilter("calcreport", "=", calcReportId);
		String selectFields = "costobject,costcenter";
		DataSet calcResult = QueryServiceHelper.queryDataSet(algoKey, "aca_calcresult", selectFields,
				new QFilter[] { qfCalcReport }, null);

		Map<String, Integer> result = new HashMap<>();

		Set<Long> costObjectIds = new HashSet<>();
		Set<Long> costCenterIds = new HashSet<>();
		// The data set is closed in finally so it is released even if reading a row throws.
		try {
			Iterator<Row> it = calcResult.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				costObjectIds.add(row.getLong("costobject"));
				costCenterIds.add(row.getLong("costcenter"));
			}
		} finally {
			calcResult.close();
		}
		// The map keys are the field names and the values are the number of distinct ids seen.
		result.put("costobject", Integer.valueOf(costObjectIds.size()));
		result.put("costcenter", Integer.valueOf(costCenterIds.size()));
		return result;
	}

	/**
	 * 追加嵌套迭代摘要记录（检查项）。
	 */
	public static void appendIterationSummary(Long calcReportId, boolean triggered, int totalRounds, boolean converged,
			int innerMatCount, List<Set<Long>> sccList, String lastRoundDetail, long maxRoundElapsedMs) {
		// A null id or a report that cannot be loaded is ignored silently, so the summary is best
		// effort.
		if (calcReportId == null) {
			return;
		}
		DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "aca_calcreport");
		if (calcReport == null) {
			return;
		}
		DynamicObjectCollection entrys = calcReport.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entrys.addNew();
		entry.set("id", Long.valueOf(ID.genLongId()));
		// Read after addNew, the size puts the summary last, for example seq 6 when five entries
		// already existed. Its fresh id matches no task record row, so a later updateCalcRreport
		// keeps it after the mirrored rows.
		entry.set("seq", Integer.valueOf(entrys.size()));
		entry.set("item",
				ResManager.loadKDString("嵌套迭代摘要", "CalcReportHelper_1", "macc-aca-algox", new Object[0]));
		entry.set("result",
				converged
						? ResManager.loadKDString("通过", "CalcReportHelper_2", "macc-aca-algox", new Object[0])
						: ResManager.loadKDString("未通过", "CalcReportHelper_3", "macc-aca-algox", new Object[0]));

		String yes = ResManager.loadKDString("是", "CalcReportHelper_4", "macc-aca-algox", new Object[0]);
		String no = ResManager.loadKDString("否", "CalcReportHelper_5", "macc-aca-algox", new Object[0]);
		String convergedText = converged
				? ResManager.loadKDString("已收敛", "CalcReportHelper_6", "macc-aca-algox", new Object[0])
				: ResManager.loadKDString("未收敛", "CalcReportHelper_7", "macc-aca-algox", new Object[0]);

		StringBuilder desc = new StringBuilder();
		// The base text fills its four placeholders with the triggered flag, totalRounds, the
		// convergence text and innerMatCount, in that order.
		desc.append(String.format(ResManager.loadKDString("是否触发迭代：%1$s；迭代轮次：%2$s；收敛状态：%3$s；环内物料数量：%4$s",
						"CalcReportHelper_8", "macc-aca-algox", new Object[0]),
				triggered ? yes : no, totalRounds, convergedText, innerMatCount));

		// 性能预警：环内物料数量过大
		if (sccList != null) {
			// Each set with more than 100 members adds a warning naming its zero-based index in
			// sccList; null sets and sets of exactly 100 add nothing.
			for (int i = 0; i < sccList.size(); i++) {
				Set<Long> scc = sccList.get(i);
				if (scc != null && scc.size() > 100) {
					desc.append(String.format(
							ResManager.loadKDString("；【性能预警】SCC-%1$s 环内物料数量%2$s，超过100，可能影响计算时长",
									"CalcReportHelper_12", "macc-aca-algox", new Object[0]),
							i, scc.size()));
				}
			}
		}

		// 慢轮次告警：单轮耗时超过 30 分钟
		long slowThresholdMs = 30L * 60L * 1000L;
		// The threshold is 1,800,000 ms, and the value shown is whole seconds truncated, so
		// 1,900,500 ms appears as 1900.
		if (maxRoundElapsedMs > slowThresholdMs) {
			desc.append(String.format(
					ResManager.loadKDString("；【慢轮次告警】单轮最大耗时：%s 秒（超过30分钟）",
							"CalcReportHelper_13", "macc-aca-algox", new Object[0]),
					maxRoundElapsedMs / 1000L));
		}

		// The last-round detail is added only when the run did not converge and the detail is
		// non-empty.
		if (!converged && lastRoundDetail != null && lastRoundDetail.length() > 0) {
			desc.append(String.format(ResManager.loadKDString("；最后一轮变动详情：%s",
							"CalcReportHelper_14", "macc-aca-algox", new Object[0]),
					lastRoundDetail));
		}

		String descStr = desc.toString();
		// The whole text, warnings included, is cut to 2000 characters, so trailing warnings or
		// detail can be lost when it runs long.
		if (descStr.length() > 2000) {
			descStr = descStr.substring(0, 2000);
		}
		entry.set("checkdesc", descStr);
		SaveServiceHelper.save(new DynamicObject[] { calcReport });
	}

}
