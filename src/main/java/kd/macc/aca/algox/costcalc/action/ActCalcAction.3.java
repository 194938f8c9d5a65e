package kd.macc.aca.algox.costcalc.action;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.LayerType;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper;
import kd.macc.aca.algox.costtranfer.FinishCostTranFerImportHelper;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算算法入口
 * 
 */
public abstract class ActCalcAction extends AbstractActCalcAction {

	protected static final Log logger = LogFactory.getLog(ActCalcAction.class);
	protected ActTaskRecorder taskRecorder;
	protected ActCostCalcDataInputFactory datainputFactory = null;

	
	protected ActCostCalcArgs args;
	
	/** 层内迭代：单位成本相对变化率收敛判断阈值 */
	private double convergenceRateThreshold = 0.0001;

	/** 层内迭代：单位成本绝对变化收敛判断阈值 */
	private double convergenceAbsThreshold = 0.01;





	/**
	 * 计算联副产品价格
	 */
	private void sideProductGetPrice() {
		QFilter filter = new QFilter("org", "=", this.args.getOrgId())
				.and("costaccount", "=", this.args.getCostAccountId())
				.and("period", "=", this.args.getPeriodId())
				.and("srcbiztype.number", "in", CostCenterAllocHelper.getNegateBizTypeNumberSetByCostAccount(args.getCostAccountId()));
		String selectField = "manuorg,costcenter,material,auxpty,matversion," +
				"calckeycol,matusesrcbillentryid,useqty";

		DataSet matAllocDataSet = QueryServiceHelper.queryDataSet("matalloc", "aca_matalloc", selectField, filter.toArray(), null);
		Set<Long> sideProductIds = new HashSet<>();
		// The copy is read here and closed by the try. The original data set stays unread for the
		// main loop below.
		try (DataSet matAllocDataSetCopy = matAllocDataSet.copy()) {
			for (Row row : matAllocDataSetCopy) {
				sideProductIds.add(row.getLong("material"));
			}
		}

		if(sideProductIds.isEmpty()) {
			// The original data set is closed here because the early return skips the main loop.
			matAllocDataSet.close();
			return;
		}
		RowMeta costRowMeta = new RowMeta(new Field[] {
				new Field("srcEntryId", DataType.LongType),
				new Field("subElementId", DataType.LongType),
				new Field("outsourcetype", DataType.StringType),
				new Field("cost", DataType.BigDecimalType)
		});
		DataSetBuilder costDataSetBuilder = Algo.create(getClass().getName()).createDataSetBuilder(costRowMeta);
		ActCostCalcArgsVo calcArgsVo = getActCostCalcArgsVo(null);

		// 定义联副产品价格数据集
		Map<String, List<ProextraPriceVo>> proextraPriceMap = this.datainputFactory.buildProextraPriceDataSet(this.args, sideProductIds);

		for (Row row : matAllocDataSet) {
			Long sideMatId = row.getLong("material");
			Long srcEntryId = row.getLong("matusesrcbillentryid");
			Long sideMatver = row.getLong("matversion");
			Long auxptyId = row.getLong("auxpty");
			Long keycolId = row.getLong("calckeycol");
			// 联副产品用量取反
			BigDecimal useqty = row.getBigDecimal("useqty").negate();
			String costCenterId = row.getString("costcenter");
			String manuorgId = row.getString("manuorg");
			String key = sideMatId + "@" + sideMatver + "@" + auxptyId;
			List<ProextraPriceVo> sidePriceDyos = ActCalcFunctionHelper.getsidePriceDyo(calcArgsVo, this.args.getOrgId(), this.args.getCostAccountId(), proextraPriceMap, key, costCenterId, manuorgId, keycolId);

			// 未查询到联副产品价格则跳过
			if (sidePriceDyos == null || sidePriceDyos.isEmpty()) continue;

			Map<Long, ProextraPriceVo> sidePriceMap = new HashMap<>();
			for (ProextraPriceVo tmpEntry : sidePriceDyos) {
				if (CadEmptyUtils.isEmpty(tmpEntry.getItemElementList())) {
					// Prices for the same sub-element are summed into the first object stored for
					// it. That object is changed in place.
					sidePriceMap.merge(tmpEntry.getSubelement(), tmpEntry, (existing, newValue) -> {
						existing.setPrice(existing.getPrice().add(newValue.getPrice()));
						return existing;
					});
				} else {
					// When a price has item elements, its sub-entries are merged in its place and
					// the parent price is not used.
					for (ProextraPriceVo tmpsubEntry : tmpEntry.getItemElementList()) {
						sidePriceMap.merge(tmpsubEntry.getSubelement(), tmpsubEntry, (existing, newValue) -> {
							existing.setPrice(existing.getPrice().add(newValue.getPrice()));
							return existing;
						});
					}
				}
			}

			// 按子要素计算成本并写入数据集
			for (ProextraPriceVo tmpsubEntry : sidePriceMap.values()) {
				// For example, a price of 2.5 with a flipped quantity of -4 gives -10.00 at an
				// amount scale of 2.
				BigDecimal cost = tmpsubEntry.getPrice()
						.multiply(useqty)
						.setScale(this.args.getAmtScale(), RoundingMode.HALF_UP);
				costDataSetBuilder.append(new Object[]{
						srcEntryId,
						tmpsubEntry.getSubelement(),
						" ",
						cost
				});
			}
		}
		DataSet calcInDataSet = costDataSetBuilder.build();
		// If no rows were priced, no cost update is run.
		if (calcInDataSet.isEmpty()) {
			return;
		}
        Map<String, Object> paramResult = this.datainputFactory.buildCalcInCostParam(this.args, calcInDataSet);
        List<Map<String, Object>> calcParamList = (List) paramResult.get("calcParamList");
        calculatCostRecordCostUpdateService(calcParamList, -1);
	}



	/**
	 * @description 并行执行出库核算与完工成本结转单引入
	 */
	private void parallelCalcCalcOut(String curOutItem, int i, Set<Long> matIdSet, boolean acaCalcOutParallel, int unitProgess, int preCreatedSeq){
			//设置两个线程
			CountDownLatch countDownLatch = new CountDownLatch(2);
			ActCalcAction that = this;
			// The array lets the anonymous task hand its exception back. Only the out-calculation
			// task stores one here.
			Exception[] exArr = new Exception[1];
			try {
				MaccThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						try {
							that.matCalculatOutService(curOutItem, i,matIdSet,acaCalcOutParallel,unitProgess,preCreatedSeq);
						}  catch (Exception ex) {
							logger.error("parallelCalcCalcOut matCalculatOutService exception",ex);
							exArr[0] = ex;
							return;
						}finally {
							// The countdown runs in finally, so the await below returns even when
							// the task throws.
							countDownLatch.countDown();
						}
					}
				}, MaccTaskType.SCA_CALCHECK);

				MaccThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						try {
							that.importTransferBill(args);
						}finally {
							countDownLatch.countDown();
						}
					}
				}, MaccTaskType.SCA_CALCHECK);
				// This waits for both tasks, even if the first one has already failed.
				countDownLatch.await();
				if(exArr[0]!=null) {
					throw exArr[0];
				}
			} catch (Exception e) {
				logger.error("parallelCalcCalcOut exception={}",e.getMessage());
				// Business exceptions are rethrown unchanged. Any other exception is wrapped in a
				// business exception that carries its text.
				if (e instanceof KDBizException) {
					throw (KDBizException)e;
				}else {
					throw  new KDBizException("parallelCalcCalcOut error, Exception="+e);
				}
			}
	}

	public void matCalculatOutService(String curOutItem, int i, Set<Long> matIdSet, boolean acaCalcOutParallel, int unitProgess, int preCreatedSeq){

		upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "2", preCreatedSeq);
		this.calculatOutService(args, datainputFactory, matIdSet, i, "A",acaCalcOutParallel);
		taskRecorder.upateTaskRecord(unitProgess, "2");
		upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", preCreatedSeq);

	}

	public void importTransferBill(ActCostCalcArgs args) {
		String curItem = ResManager.loadKDString("生成完工成本结转单", "ActCalcAction_284",
				"macc-aca-algox", new Object[0]);
		Tuple2<Integer, Long> outTuple = this.saveTaskRecordEntryRtEntryId(curItem, TaskConfigConstant.PENIODEND_COSTCALC, "2",null);
		StringBuilder infoMsg = new StringBuilder();
		boolean isFail = false;
		try {
			// 尝试引入生成完工成本结转单，并返回引入是否存在失败的数据
			isFail = FinishCostTranFerImportHelper.finishCostTranFerImport(args.getOrgId(), args.getCostAccountId(), args.getPeriodId(), infoMsg);
		} catch (Exception ex) {
			isFail = true;
			infoMsg.append(ex.getMessage()).append(this.wrapExceptionErrorInfo(ex));
		}
		if (isFail) {
			taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "7", ((outTuple)).t1, ResManager.loadKDString("生成完工成本结转单存在引入失败的数据，请进行手工引入。", "ActCalcAction_285", "macc-aca-algox", new Object[0]), infoMsg.toString(), null);
		} else {
			this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", (outTuple).t1);
		}
	}

	public String wrapExceptionErrorInfo(Exception ex) {
		StringBuilder erroStr = new StringBuilder();
		// The cause's message is preferred, then the exception's own localized message, then an
		// empty string.
		String errormsg = (ex.getCause() == null ? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage()): ex.getCause().getMessage());
		erroStr.append(errormsg).append("\n");
		erroStr.append(ExceptionUtils.getExceptionStackTraceMessage(ex));
		return erroStr.toString();
	}

	private void allInvMatCalout(Set<Long> allMatIdSet, boolean interruptCalc, int unitProgess, boolean acaCalcOutParallel) {
		// This runs only when the all-inventory option is set and interruptCalc is true.
		if (args.getAllInvMatCalout() && interruptCalc) {
			String curItem = ResManager.loadKDString("全部库存物料执行出库核算", "ActCalcAction_18",
					"macc-aca-algox", new Object[0]);
			int taskSeq = this.taskRecorder.saveTaskRecordEntry(curItem, TaskConfigConstant.PENIODEND_COSTCALC, "2");
			calculatOutService(this.args, this.datainputFactory, allMatIdSet, 999, "B", acaCalcOutParallel);
			this.taskRecorder.upateTaskRecord(unitProgess, null);
			upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
		}
	}

	// ==================== 层内迭代核心方法 ====================

	/**
	 * 判断某层是否为内层
	 *
	 * <p>判断条件（必须同时满足）：
	 * <ul>
	 *   <li>迭代开关开启</li>
	 *   <li>层索引大于等于 2（层 1 始终为外层，无迭代）</li>
	 *   <li>该层在 layerTypeMap 中标记为 INNER</li>
	 * </ul>
	 *
	 * @param levelIndex 层索引
	 * @return true 表示该层为内层
	 */
	private boolean isInnerLayer(int levelIndex) {
		if (!this.getContext().isIterationEnabled()) {
			return false;
		}
		// Levels 1 and below are never inner, even if the layer map marks them.
		if (levelIndex <= 1) {
			return false;
		}
		Map<Integer, LayerType> layerTypeMap = this.getContext().getLayerTypeMap();
		// With no layer map, no level is treated as inner.
		if (layerTypeMap == null || layerTypeMap.isEmpty()) {
			return false;
		}
		LayerType layerType = layerTypeMap.get(levelIndex);
		return LayerType.INNER ==layerType;
	}

	/**
	 * 快照各成本对象的单位成本
	 *
	 * <p>从 aca_calcresult 查询 type='finalResult' 的记录，
	 * 按 relacostobject 维度汇总 currcomamount，作为收敛判断的快照。
	 *
	 * @param costObjectIds 需要快照的成本对象 ID 集合
	 * @return key=成本对象ID, value=单位成本汇总值
	 */
	private Map<Long, BigDecimal> snapshotUnitCosts(Set<Long> costObjectIds) {
		Map<Long, BigDecimal> unitCostMap = Maps.newHashMapWithExpectedSize(costObjectIds.size());
		if (costObjectIds.isEmpty()) {
			return unitCostMap;
		}
		QFilter filter = new QFilter("org", "=", this.args.getOrgId())
				.and("costaccount", "=", this.args.getCostAccountId())
				.and("period", "=", this.args.getPeriodId())
				.and("entryentity.relacostobject", "in", costObjectIds)
				.and("entryentity.type", "=", "finalResult");
		String selectFields = "entryentity.relacostobject costObjectId,entryentity.currcomamount unitcost";
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"snapshotUnitCosts", "aca_calcresult", selectFields, filter.toArray(), null)) {
			for (Row row : ds) {
				Long costObjectId = row.getLong("costObjectId");
				BigDecimal unitCost = row.getBigDecimal("unitcost");
				if (unitCost == null) {
					unitCost = BigDecimal.ZERO;
				}
				// A cost object can have several finalResult entries, and their amounts are summed
				// into one value.
				unitCostMap.merge(costObjectId, unitCost, BigDecimal::add);
			}
		}
		// 未查到记录的成本对象补 0 基线
		for (Long costObjectId : costObjectIds) {
			// Every requested ID gets an entry, so a cost object with no result rows still has a
			// zero baseline to compare against.
			unitCostMap.putIfAbsent(costObjectId, BigDecimal.ZERO);
		}
		return unitCostMap;
	}

	/**
	 * 判断内层迭代是否收敛
	 *
	 * <p>双判据按键比较：
	 * <ul>
	 *   <li>判据一：每个键相对变化 &lt; convergenceRateThreshold</li>
	 *   <li>判据二：每个键绝对变化 &lt; convergenceAbsThreshold</li>
	 * </ul>
	 * 任一判据对任一键不满足即判定未收敛。
	 *
	 * @param prevUnitCosts 上一遍成本对象单位成本快照
	 * @param currUnitCosts 本遍成本对象单位成本快照
	 * @return true 表示已收敛
	 */
	private boolean checkConvergence(Map<Long, BigDecimal> prevUnitCosts,
			Map<Long, BigDecimal> currUnitCosts) {
		// Only keys from the previous snapshot are checked, so keys that appear only in the
		// current snapshot never block convergence.
		for (Map.Entry<Long, BigDecimal> entry : prevUnitCosts.entrySet()) {
			Long costObjectId = entry.getKey();
			BigDecimal oldCost = entry.getValue();
			BigDecimal newCost = currUnitCosts.get(costObjectId);
			// A cost object missing from the current snapshot is compared as zero.
			if (newCost == null) {
				newCost = BigDecimal.ZERO;
			}
			BigDecimal absDiff = newCost.subtract(oldCost).abs();
			// The floor of 1e-9 avoids dividing by zero when the old cost is 0. In that case any
			// difference of about 1e-13 or more gives a rate over the threshold, so the layer
			// counts as not converged.
			double denominator = Math.max(oldCost.abs().doubleValue(), 1e-9);
			double rate = absDiff.doubleValue() / denominator;
			// Both limits must hold for every key. For example, 100 to 100.005 gives a difference
			// of 0.005 and a rate of 0.00005, which converges. 100 to 100.02 fails because 0.02 ≥
			// 0.01.
			if (rate >= this.convergenceRateThreshold
					|| absDiff.doubleValue() >= this.convergenceAbsThreshold) {
				return false;
			}
		}
		return true;
	}
}
