/*
 * Base for single validity checks in a cost calculation. doExecute stamps a fresh global id and
 * start time, writes an initial detail status, and runs doCheck unless skipCheck says to skip it.
 * It then logs the elapsed time, updates the task record for the unit process, and writes a final
 * status that differs for skipped and run checks. Subclasses pass rows of offending documents to
 * dealAuditChecker or dealNoConfirmChecker, which build a detail record via initCheckDetail and
 * store a pass or fail line via saveCheckResult. Those helpers reuse the id and start time set in
 * doExecute, so they must run inside doCheck.
 */
package kd.macc.aca.algox.costcalc.action;

import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.ActSingleCheckContext;
import kd.macc.aca.algox.costcalc.check.CheckResultInfo;
import kd.macc.aca.algox.enums.CalcReportResultEnum;
import kd.macc.aca.algox.utils.AcaAlgoxTimeUtils;
import kd.macc.aca.algox.utils.LogUtils;

public abstract class AbstractActSingleCheckAction extends AbstractActCalcAction implements IActSingleCheckAction {
	
	public static final String algoKey = "kd.macc.aca.algox.costcalc.check.AbstractActSingleCheckAction";
	private static final Log logger = LogFactory.getLog(AbstractActSingleCheckAction.class);
	private ActSingleCheckContext singCheckContext;
	/**
	 * Generated once per execution and used as the id of both the result entry row and the detail
	 * record, so the two share one id.
	 */
	private Long globalId;
	/**
	 * Start of this run; saveCheckResult stores the elapsed milliseconds measured from it.
	 */
	private Date startRunDate;
	/**
	 * 检查项的描述
	 */
	private String itemDesc;
	
	@Override
	public void setSingCheckContext(ActSingleCheckContext singCheckContext) {
		this.singCheckContext = singCheckContext;
	}

	@Override
	public ActSingleCheckContext getSingCheckContext() {
		return singCheckContext;
	}

	@Override
	protected void doExecute() {
		globalId = DBServiceHelper.genGlobalLongId();
		startRunDate = TimeServiceHelper.now();
		this.getResultManager().getTaskRecorder().upateTaskRecordDetail(this.getTaskConfigDetailId(), "2");
		// Used only for the log message; the stored consume time is measured from startRunDate.
		long start = System.currentTimeMillis();
		if (!this.skipCheck()) {
			this.doCheck();
		}

		LogUtils.logInfo(this.getContext().getInputArgs().getCalcReportId(), logger,
				String.format(ResManager.loadKDString("合法性检查：%1$s,耗时:%2$s", "AbstractActSingleCheckAction_6", "macc-aca-algox"), this.getClass().toString(), System.currentTimeMillis() - start));
		this.getResultManager().getTaskRecorder().upateTaskRecord(this.getSingCheckContext().getUnitProcess(), null);
		// skipCheck is asked twice, before and after the check, and the final status written
		// depends on this second answer.
		if (this.skipCheck()) {
			this.getResultManager().getTaskRecorder().upateTaskRecordDetail(this.getTaskConfigDetailId(), "1");
		} else {
			this.getResultManager().getTaskRecorder().upateTaskRecordDetail(getTaskConfigDetailId(), "4");
		}
	}

	protected abstract void doCheck();

	/**
	 * By default every check runs; an override that returns true skips doCheck and changes which
	 * final status is written.
	 */
	protected boolean skipCheck() {
		return false;
	}
	
	public String getItemDesc() {
		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	/**
	 * 获取任务配置明细ID
	 * @return
	 */
	protected abstract Long getTaskConfigDetailId();
	
	/**
	 * 审核检查项
	 * @param data
	 */
	protected void dealAuditChecker(DataSet data) {
		// Each row counts as one unaudited document and adds one detail line with its cost center
		// and bill number; an empty data set therefore gives a pass.
		DynamicObject checkDetail = initCheckDetail();
		DynamicObjectCollection entry = checkDetail.getDynamicObjectCollection("entryentity");
		
		final String tip = ResManager.loadKDString("单据编号：%s 没有审核。", "AbstractActSingleCheckAction_1", "macc-aca-algox");
		int unAuditCount = 0;
		for (Iterator<Row> it = data.iterator(); it.hasNext();) {
			Row row = it.next();
			DynamicObject newEntry = entry.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("checkdetail", String.format(tip, row.getString("billno")));
			
			unAuditCount++;
		}
		
		CheckResultInfo info = new CheckResultInfo();
		if (unAuditCount == 0) {
			info.setResult(CalcReportResultEnum.CALCREPORT_PASS.getValue());
		} else {
			info.setResult(CalcReportResultEnum.CALCREPORT_NOPASS.getValue());
			info.setCheckdesc(String.format(ResManager.loadKDString("%s张单据没有审核，请检查。",
					"AbstractActSingleCheckAction_2",
					"macc-aca-algox"), unAuditCount));
		}
		saveCheckResult(info);
		// The detail record is saved only when at least one line was added, while the result entry
		// is saved in every case.
		if (entry.size() > 0) {
			SaveServiceHelper.save(new DynamicObject[]{checkDetail});
		}		
	}
	
	/**
	 * 工时，记件没有确认的检查项
	 * @param data
	 */
	public void dealNoConfirmChecker(DataSet data) {
		// Same flow as dealAuditChecker with confirmation wording; for example, three rows give
		// three detail lines and a fail result citing three documents.
		DynamicObject checkDetail = initCheckDetail();
		DynamicObjectCollection entry = checkDetail.getDynamicObjectCollection("entryentity");
		
		final String tip = ResManager.loadKDString("单据编号：%s 分配状态≠已确认。", "AbstractActSingleCheckAction_3", "macc-aca-algox");
		int unConfirmCount = 0;
		for (Iterator<Row> it = data.iterator(); it.hasNext();) {
			Row row = it.next();
			DynamicObject newEntry = entry.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("checkdetail", String.format(tip, row.getString("billno")));
			
			unConfirmCount++;
		}
		
		CheckResultInfo info = new CheckResultInfo();
		if (unConfirmCount == 0) {
			info.setResult(CalcReportResultEnum.CALCREPORT_PASS.getValue());
		} else {
			info.setResult(CalcReportResultEnum.CALCREPORT_NOPASS.getValue());
			info.setCheckdesc(String.format(ResManager.loadKDString("%s张单据没有确认，请检查。",
					"AbstractActSingleCheckAction_4",
					"macc-aca-algox"), unConfirmCount));
		}
		saveCheckResult(info);
		if (entry.size() > 0) {
			SaveServiceHelper.save(new DynamicObject[]{checkDetail});
		}
	}
	
	protected void saveCheckResult(CheckResultInfo info) {
		// The report with the context's check-result id must exist, because its entry collection
		// is read without a null check.
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(this.getContext().getInputArgs().getCheckResultId(), "aca_calcreport");
		DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entrys.addNew();
		entry.set("id", globalId);
		// seq is taken after the row is added, so it equals the new size; with three existing
		// rows, the new row gets 4.
		entry.set("seq", entrys.size());
		entry.set("item", this.getItemDesc());
		entry.set("cnsmtime", AcaAlgoxTimeUtils.getMilliSecond(startRunDate, TimeServiceHelper.now()));
		entry.set("result", info.getResult());
		// A single failing check sets the whole report's type to the fail value, and a passing
		// check never resets it.
		if (CalcReportResultEnum.CALCREPORT_NOPASS.getValue().equals(info.getResult())) {
			checkResult.set("type", CalcReportResultEnum.CALCREPORT_FAIL.getValue());
		}
		if (info.getCheckdesc() != null) {
			// Descriptions up to 255 characters are kept whole, and longer ones are cut to their
			// first 252; a 300-character text keeps 252.
			entry.set("checkdesc", info.getCheckdesc().length() > 255 ? info.getCheckdesc().substring(0, 252) : info.getCheckdesc());
		}
		
		SaveServiceHelper.save(new DynamicObject[] {checkResult});
	}
	
	/**
	 * Header fields come from the input args and calcdate from the report; the returned record is
	 * not yet saved, and its id equals globalId.
	 */
	protected DynamicObject initCheckDetail() {
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(this.getContext().getInputArgs().getCheckResultId(), "aca_calcreport");
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("aca_calcreportdetail");
		checkDetail.set("id", globalId);
		checkDetail.set("org", this.getContext().getInputArgs().getOrgId());
		checkDetail.set("costaccount", this.getContext().getInputArgs().getCostAccountId());
		checkDetail.set("period", this.getContext().getInputArgs().getPeriodId());
		checkDetail.set("currency", this.getContext().getInputArgs().getCurrencyId());
		checkDetail.set("calcdate", checkResult.get("calcdate"));
		checkDetail.set("checkitemdesc", this.getItemDesc());
		return checkDetail;
	}
}
