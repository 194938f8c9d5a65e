/*
 * Marks earlier calculation results for the current org, cost account and period before a new
 * calculation. It runs only when the args ask for calculation and not only one level, brackets the
 * work with task-record detail statuses, and logs the time taken. The marking step first queries
 * the ids of result records not flagged as other profit centers. It then rewrites their cost
 * account id to 999999 in SQL batches of 500, each in its own new transaction under a sharding
 * hint on period and org.
 */
package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.LogUtils;

/**
 * 上期计算结果清除
 *
 */
public class ActCalcResultClearAction extends AbstractActCalcAction {

	private static final Log logger = LogFactory.getLog(ActCalcResultClearAction.class);
	
	private static final String ALGOKEY_PRE = "ActCalc-";

	@Override
	protected void doExecute() {

		// Otherwise it only logs and returns, leaving the task record untouched.
		if (getContext().getInputArgs().getCalc() && !getContext().getInputArgs().isOnlycalconelevel()) {
			ActTaskRecorder taskRecorder = this.getResultManager().getTaskRecorder();
			ActCostCalcArgs args = this.getContext().getInputArgs();
			taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_CLEAR, "2");
			long start = System.currentTimeMillis();
			clearExpiredPreviousCalcResult(args);
			LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString("【标识上期计算结果单】耗时：%s", "ActCalcResultClearAction_1", "macc-aca-algox"),
							System.currentTimeMillis() - start));
			
	    	taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_CLEAR,
	        		"4");
	    	taskRecorder.upateTaskRecord(10, null);
		} else {
			LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
					ResManager.loadKDString("ActCalcAction 实际成本计算：退出，isCalc = false", "ActCalcResultClearAction_0", "macc-aca-algox"));
			return;
		}
	}
	
	/**
	 * 标识之前计算的结果（成本核算体系改为999999）
	 *
	 * @param args
	 */
	private void clearExpiredPreviousCalcResult(ActCostCalcArgs args) {
		// 组织、成本核算体系、期间不完整时不处理
		if (args.getOrgId() == 0 || AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getCostAccountId()) || AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getPeriodId())) {
			return;
		}
		// 找出计算结果单，取值财务组织、成本核算体系、会计期间、非其他利润中心
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostAccountId());
		filter.and("period", "=", args.getPeriodId());
		filter.and(new QFilter("isotherprofitcenter", "=", "0"));
		
		
		
		// A set drops duplicate ids before batching.
		Set<Long> ids = new HashSet<>();
		DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "acaCalcResult", "aca_calcresult",
				"id", new QFilter[] {filter}, null);
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// Column 0 is the only selected field, the id.
				ids.add(row.getLong(0));
			}
		}finally {
			if(dataSet != null) {
				dataSet.close();
			}
		}
		
		LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger, String.format(
				ResManager.loadKDString("标识历史计算结果单，共取出单据%1$s张，取数条件：%2$s", "ActCalcResultClearAction_2", "macc-aca-algox"),
				ids.size(), filter.toString()));
		

		if (!ids.isEmpty()) {
			
			// Batches of 500 keep each IN list bounded; for example, 1,201 ids give three
			// statements of 500, 500 and 201.
			List<List<Long>> splitLists = Lists.partition(new ArrayList<>(ids), 500);
			
			for (List<Long> spids : splitLists) {
				// Sets the cost account id to the marker value 999999 named in the method comment.
				String sql = String.format("update t_aca_calcresult set fcostaccountid = %s where fid in (%s)", 999999L, getUpdateInSql(spids));

				// The hint scopes the update on the sharded table to this period and org, and
				// try-with-resources closes it after each batch.
				try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_aca_calcresult", new HintCondition[]{
	                    new HintCondition("fperiodid", "=", args.getPeriodId()), new HintCondition("forgid", "=", args.getOrgId())})){
					// requiresNew runs each batch in its own transaction, separate from any
					// surrounding one.
					try(TXHandle handle = TX.requiresNew()){
						DB.execute(new DBRoute("cal"), sql);
					}
				}
				
			}
		}
	}
	
	/**
	 * Prefixes each id with a comma and then drops the first character, so [5, 8] gives "5,8";
	 * null or empty input gives "0".
	 */
	private String getUpdateInSql(List<Long> ids){
		if (ids == null || ids.isEmpty()) {
			return "0";
		}
		StringBuilder sb = new StringBuilder();
		for (Long costcenter : ids) {
			sb.append(",").append(costcenter);
		}
		return sb.substring(1);
	}

}
