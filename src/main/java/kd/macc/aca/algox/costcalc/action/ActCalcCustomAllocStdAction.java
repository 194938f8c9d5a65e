/*
 * Triggers the custom allocation-standard value calculation for one org, cost account and period,
 * skipping group calculations. It first looks for a cost-element allocation standard whose driver
 * or driver detail is custom. Failing that, it checks whether the cost-center joined allocation
 * data set has any rows, and stops if neither holds. It also stops when values already exist for
 * the period and any of them was entered by hand. Otherwise it calls the remote inproCal service
 * and logs the returned string.
 */
package kd.macc.aca.algox.costcalc.action;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;

/**
 * 
 * 自定义分配标准值
 */
public class ActCalcCustomAllocStdAction extends AbstractActCalcAction {

	private static final Log logger = LogFactory.getLog(ActCalcCustomAllocStdAction.class);
	@Override
	protected void doExecute() {
		logger.info("自定义分配标准值-action");
		if(getContext().getInputArgs().isGroupCalc()){
			return;
		}
		ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
		ActCostCalcArgs args = getContext().getInputArgs();
		// 当成本要素分配标准设置了自定义字段时才需要进行自动计算自定义分配标准值
		DataSet proallocStdDs = datainputFactory.buildProallocstdDataSet(args);
		boolean isContainCustomStd = false;
		try {
			// Stops at the first custom match; the finally block closes the data set even after an
			// early break or an exception.
			for (Row row : proallocStdDs) {
				String costdriver = row.getString("costdriver");
				String costdriverdetail = row.getString("costdriverdetail");
				// "6"：自定义分配标准
				if("6".equals(costdriver) || "6".equals(costdriverdetail)) {
					isContainCustomStd = true;
					break;
				}
			}
		} finally {
			if(proallocStdDs != null){
				proallocStdDs.close();
			}
		}
		if(!isContainCustomStd) {
			//检查成本中心对象分配设置的分配标准是否为空
			DataSet proJoinallocStdDs = datainputFactory.buildProJoinAllocStd(args.getOrgId(), args.getCostAccountId());
			try {
				// Any row at all counts as needing custom values.
				isContainCustomStd = !proJoinallocStdDs.isEmpty();
			}finally {
				if(proJoinallocStdDs != null){
					proJoinallocStdDs .close();
				}
			}
		}
		if(!isContainCustomStd) {
			return;
		}
		logger.info("自定义分配标准值-action-存在自动义分配标准");
		// 当成本要素分配标准设置了自定义字段时才需要进行自动计算自定义分配标准值
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostAccountId());
		filter.and("period", "=", args.getPeriodId());
		// The manual-entry check runs only when the period has values; with none, the service is
		// called straight away.
		if(QueryServiceHelper.exists("cad_inproallocstdval", filter.toArray())) {
			//检查是否存在手工录入的自定义分配标准
			filter.and("sourcetype", "=", "2");
			if(QueryServiceHelper.exists("cad_inproallocstdval", filter.toArray())) {
				logger.info("自定义分配标准值-action-存在手工录入的自定义分配标准，不进行调用 ");
				//存在手工录入的自定义分配标准
				return;
			}
		}
		logger.info("自定义分配标准值-action-存在自动义分配标准，需要调用 ");
		// Passes org, cost account, period and a fixed "0"; the result is cast to String, so a
		// non-string return would throw ClassCastException.
		String result = (String)DispatchServiceHelper.invokeBizService("macc", "cad", "InproAlloStdValListService", "inproCal",
				new Object[] {args.getOrgId(), args.getCostAccountId(), args.getPeriodId(),"0"});
		logger.info("自定义分配标准值-action-调用计算自定义分配标准值-{}" + result);
	}

}
