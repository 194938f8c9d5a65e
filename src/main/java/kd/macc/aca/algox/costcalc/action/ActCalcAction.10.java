package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper;
import kd.macc.aca.algox.costcalc.function.ActCalcGradeFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcJoinSideDetailFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcNoDetailFilterRangeFunction;
import kd.macc.aca.algox.costcalc.function.ActNoDetailResultSaveFunction;
import kd.macc.aca.algox.costcalc.function.ScrapFactFindFunction;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.LogUtils;

public abstract class ActCalcAction extends AbstractActCalcAction {

	protected static final Log logger = LogFactory.getLog(ActCalcAction.class);
	protected String logUniqueKey;

	/**
	 * Builds result bills for cost objects in calcCostObjectSet that have no row in
	 * costObjectResultDataSet. It returns at once when every cost object already has detail.
	 */
	protected void actCalcNotDetailDeal(ActCostCalcArgs args, ActCostCalcArgsVo calcArgsVo,
			ActCostCalcDataInputFactory datainputFactory, int i, Set<Long> matIdSet,
			Set<Long> calcCostObjectSet, DataSet costObjectResultDataSet, DebugInfoMsgHandler msgHander) {
		//计算计划、完工入库数据集
		Set<Long> hasDetailCostObjectId = Sets.newHashSetWithExpectedSize(16);
		for (Row row : costObjectResultDataSet) {
			hasDetailCostObjectId.add(row.getLong("costObjectId"));
		}
		Set<Long> calcNoDetailCostObjectIds = Sets.newHashSetWithExpectedSize(128);
		calcNoDetailCostObjectIds.addAll(calcCostObjectSet);
		calcNoDetailCostObjectIds.removeAll(hasDetailCostObjectId);
		if (calcNoDetailCostObjectIds.isEmpty()) {
			return;
		}
		// 获取计算结果单中按 主-联-副 排列好的数据
		DataSet mainJoinSideCostobjectDs = datainputFactory
			.getMainJoinSideCostobjDsFromMainId(args, calcNoDetailCostObjectIds,
				new String[] { "C", "A", "B" });
		// This set is built from the main/joint/side dataset, so it can be wider than
		// calcNoDetailCostObjectIds. Completion-in, planned and WIP adjustment data use this wider
		// set. Prior-period results, adjustments and close status use only the no-detail ids.
		Set<Long> calcMainJoinSideCostObjectSet = datainputFactory.getLongIdSetFromDs(mainJoinSideCostobjectDs,"costObjectId",true);
		// 完工入库
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%s【完工入库归集单】-无计算明细-开始",
								"ActCalcAction_212",
								"macc-aca-algox",
								new Object[0]),
						i));
		long start = System.currentTimeMillis();
		DataSet factnedDataSet = datainputFactory.buildFactnedoutputDataSet(args, calcMainJoinSideCostObjectSet, null);
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%1$s【完工入库归集单】-无计算明细-结束%2$s",
								"ActCalcAction_213",
								"macc-aca-algox",
								new Object[0]),
						i, System.currentTimeMillis() - start));
		// Copy before grouping, because factnedDataSet is grouped again below to join proFinQty
		// onto the cost objects.
		DataSet factnedCopyDataSet = factnedDataSet.copy()
				.groupBy(new String[] {"costObjectId"})
				.sum("proFinQty")
				.finish();
		// Any row here belongs to a cost object that has completion-in data but no calculation
		// detail. Each one is reported as having a plan and a completion but no cost input.
		if (!factnedCopyDataSet.isEmpty()) {
			Set<Long> errCostObjectIds = Sets.newHashSetWithExpectedSize(16);
			for (Row row : factnedCopyDataSet) {
				errCostObjectIds.add(row.getLong("costObjectId"));
			}
			// 【完工入库归集没有计算明细的，有完工无费用投入，就提示】
			Map<Long, Set<String>> costcenterCostobjectMap = datainputFactory.buildCostObjectNumberSet(errCostObjectIds);

			if (!costcenterCostobjectMap.isEmpty()) {
				for (Map.Entry<Long, Set<String>> entry : costcenterCostobjectMap.entrySet()) {
					List<String> errorInfos = new ArrayList<>(10);
					for (String costobjectNum : entry.getValue()) {
						String errorMsg = String.format(
								ResManager.loadKDString("成本核算对象：%s，有计划，有完工，无费用投入。",
										"ActCalcAction_260",
										"macc-aca-algox",
										new Object[0]),
								costobjectNum);
						errorInfos.add(errorMsg);
					}
					// One error record per key of the map, holding all messages for that key, with
					// type "1".
					ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(), errorInfos, "1");
				}
			}
		}
		// 计划
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%s【计划产量归集单】-无计算明细-开始",
								"ActCalcAction_214",
								"macc-aca-algox",
								new Object[0]),
						i));
		start = System.currentTimeMillis();
		DataSet plannedDataSet = datainputFactory.buildPlannedoutputDataSet(args, calcMainJoinSideCostObjectSet);
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%1$s【计划产量归集单】-无计算明细-结束%2$s",
								"ActCalcAction_215",
								"macc-aca-algox",
								new Object[0]),
						i, System.currentTimeMillis() - start));
		// 上期结果单-最终结果项
		Set<Long> crossPeriodResultCbIds = new HashSet<>(10);
		Set<Long> nestCalcResultIds = datainputFactory.buildNestCalcResultIds(args, calcNoDetailCostObjectIds,
				crossPeriodResultCbIds);
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%s【上期计算结果单-最终结果项】-无计算明细-开始",
								"ActCalcAction_216",
								"macc-aca-algox",
								new Object[0]),
						i));
		start = System.currentTimeMillis();
		// 获取上期最终结果项
		DataSet preFinalDataSet = datainputFactory.buildFinalPreCalcResultDataSet(args, calcNoDetailCostObjectIds,
				nestCalcResultIds);
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%1$s【上期计算结果单-最终结果项】-无计算明细-结束%2$s",
								"ActCalcAction_217",
								"macc-aca-algox",
								new Object[0]),
						i, System.currentTimeMillis() - start));
		// Narrows to the fields joined below. The key here is spelled costobjectId, which the join
		// at 173 must match.
		preFinalDataSet = preFinalDataSet.select(
				"costobjectId,pdStartQty,pdStartAmt,pdSumQty,pdSumAmt,sumComQty,sumComAmt,yearSumInputQty,yearSumInputAmt,yearSumFinishQty,yearSumFinishAmt");
		// 整理调整量数据集
		DataSet adjDataSet = datainputFactory.buildAdjustDataSet(args, calcNoDetailCostObjectIds);
		// 在产品账面金额调整
		DataSet wipCostCheckAdjDs = datainputFactory.buildWipCostCheckDataDs(args, calcMainJoinSideCostObjectSet);
		//结账状态
		DataSet closeStatusDs = datainputFactory.buildCloseStatus(args, calcNoDetailCostObjectIds);
		// 将各数据合并到主联副成本对象数据集
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs
				.leftJoin(plannedDataSet)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"proPlanQty"})
				.finish();

		DataSet factnedCostobjectDs = factnedDataSet.groupBy(new String[] {"costObjectId"}).sum("proFinQty")
				.finish();
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(factnedCostobjectDs)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"proFinQty"})
				.finish();

		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(preFinalDataSet)
				.on("costObjectId", "costobjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"pdStartQty", "pdStartAmt", "pdSumQty", "pdSumAmt", "sumComQty", "sumComAmt",
								"yearSumInputQty", "yearSumInputAmt", "yearSumFinishQty",
								"yearSumFinishAmt"})
				.finish();

		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(adjDataSet)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"startadjqty", "endadjqty"})
				.finish();

		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(wipCostCheckAdjDs)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"pdEndCheckQty", "finAdjustQty"})
				.finish();
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(closeStatusDs)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"closestatus"})
				.finish();

		// 保存结果单
		JobSession session = AlgoX.createSession("ActCalcAction-NoDetailResultSave");

		// Runs in its own AlgoX session. Nothing executes until commit.
		DataSetX mainJoinSideCostobjectDsX = session.fromInput(new DataSetInput(mainJoinSideCostobjectDs));
		mainJoinSideCostobjectDsX = mainJoinSideCostobjectDsX.filter(new ActCalcNoDetailFilterRangeFunction());
		// Grouping by mainCostObjectId hands a main cost object and its joint and side rows to the
		// save function together.
		mainJoinSideCostobjectDsX = mainJoinSideCostobjectDsX.groupBy(new String[] {
						"mainCostObjectId"
				})
				.reduceGroup(new ActNoDetailResultSaveFunction(calcArgsVo));

		// Rows are not collected. The reduce function's work is the effect, and IgnoreOutput gives
		// the job a sink.
		mainJoinSideCostobjectDsX.output(new IgnoreOutput());
		try {
			LogUtils.logInfo(this.logUniqueKey, logger,
					String.format(
							ResManager.loadKDString("index%s【期末成本计算-无计算明细生成计算结果单-algox】开始",
									"ActCalcAction_218",
									"macc-aca-algox",
									new Object[0]),
							i));
			start = System.currentTimeMillis();
			// Blocks for up to 10 hours. The end log line is written only if the commit returns.
			session.commit(10, TimeUnit.HOURS);
			LogUtils.logInfo(this.logUniqueKey, logger,
					String.format(
							ResManager.loadKDString("index%1$s【期末成本计算-无计算明细生成计算结果单-algox】结束，耗时：%2$s",
									"ActCalcAction_219",
									"macc-aca-algox",
									new Object[0]),
							i, System.currentTimeMillis() - start));
		} catch (Exception e) {
			// Rethrown unchanged, with no logging here.
			throw e;
		}

	}

	/**
	 * 【完工入库核算算法有按产品等级区分】
	 */
	private DataSetX gradeProductProcess(ActCostCalcArgs args, ActCostCalcArgsVo calcArgsVo,
			ActCostCalcDataInputFactory dataInputFactory,
			Set<Long> gradeGroupIds, DataSetX calcDataSetX,
			DataSet factnedDataSet, DebugInfoMsgHandler msgHander, Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {

		// These three maps are filled by buildGradeProductByGroupIds and then shared by the scrap
		// lookup and the grade function.
		Map<Long, String> matGroFieMap = new HashMap<>(10);
		Map<String, String> srcFieldMap = new HashMap<>(5);
		Map<String, BigDecimal> matCateMap = new HashMap<>(16);
		dataInputFactory.buildGradeProductByGroupIds(gradeGroupIds, matGroFieMap, matCateMap, srcFieldMap);
		// Yields the cost objects whose completion-in rows are scrap only, as the log below
		// states.
		DataSet scrapListDs = factnedDataSet
				.groupBy(new String[]{"costObjectId"})
				.reduceGroup(
						new ScrapFactFindFunction(factnedDataSet.getRowMeta(), matGroFieMap, srcFieldMap,
								matCateMap));
		Set<Long> scrapSet = new HashSet<>(10);
		if (!scrapListDs.isEmpty()) {
			for (Row row : scrapListDs) {
				scrapSet.add(row.getLong("costObjectId"));
			}
			logger.info("只有废品成本成本对象id:{}", scrapSet);
			// Flags every result VO keyed by such a cost object as scrap, across all outer map
			// entries.
			for (Map<Long, AcaResultFinalResultVO> entryVal : calcCostobjectFinalResultMap.values()) {
				entryVal.forEach((k, v) -> {
					if (scrapSet.contains(k)) {
						v.setScrap(true);
					}
				});
			}

		}
		// 产品分等级加工,mainCostObjectId, costObjectId, matId, elementId, subElementId, outsourcetype, carrytype
		calcDataSetX = calcDataSetX
				.groupBy(new String[]{"mainCostObjectId", "costObjectId", "matId", "elementId", "subElementId",
						"outsourcetype", "carrytype"})
				.reduceGroup(
						new ActCalcGradeFunction(calcArgsVo, matGroFieMap, matCateMap, srcFieldMap));
		// The debug dump runs only when a debug column value is set.
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
					args.getGetLogUniqueKey() + ":gradeProductProcess-two：", msgHander);
		}
		return calcDataSetX;
	}

	/**
	 * 【转出小类成本计算】
	 */
	private DataSetX conversionSubDetailProcess(ActCostCalcArgs args,
			ActCostCalcDataInputFactory datainputFactory,
			JobSession session, DataSetX calcDataSetX,
			DataSetX calcDetailDataSetX, DebugInfoMsgHandler msgHander) {
		// 子联产品计算-转出小类成本计算（A表示联产品）
		DataSetX calcDataSetCopyX = calcDataSetX.filter("carrytype='A'");
		// 获取联产品as副的物料数据
		DataSetX convSubDetailDataSetX = calcDataSetCopyX.leftJoin(calcDetailDataSetX)
				.on("mainCostObjectId", "mainCostObjectId")
				.on("costObjectId", "costObjectId")
				.on("elementId", "elementId")
				.on("subElementId", "subElementId")
				.on("outsourcetype", "outsourcetype")
				.select(new String[] { "srcBillId", "srcEntryId", "costCenterId", "mainCostObjectId", "costObjectId",
						"productType", "elementId", "subElementId", "outsourcetype", "proFinQty", "cost", "groupfield",
						"groupcategoryid", },
						new String[] { "subMatId", "subMatVerId", "subMatAuxId",
								"subMatUnitPrecision", "finQty", "finAmt" });

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			convSubDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(convSubDetailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), args.getGetLogUniqueKey() + ":conversionSubDetailProcess-two：", msgHander);
		}
		// 【子参与方式为转出小类时，按照是否折实转换计算】

		DataSet subElementTypeDs = datainputFactory.buildSubElementTypeDataSet();
		// The sub-element type table is brought into the same session so it can be joined with the
		// AlgoX data.
		DataSetX subElementTypeDsX = session.fromInput(new DataSetInput(subElementTypeDs));
		convSubDetailDataSetX = convSubDetailDataSetX.leftJoin(subElementTypeDsX)
				.on("subElementId", "id")
				.select(convSubDetailDataSetX.getRowMeta().getFieldNames(), new String[] { "subElementType" });

		//物料、组织、成品数量
		//主表
		convSubDetailDataSetX = convSubDetailDataSetX.groupBy(
				new String[] { "costCenterId", "mainCostObjectId", "costObjectId", "elementId", "subElementId",
						"outsourcetype" }
		).reduceGroup(new ActCalcJoinSideDetailFunction(args.getAmtScale()));

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			convSubDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(convSubDetailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), args.getGetLogUniqueKey() + ":conversionSubDetailProcess-three：", msgHander);
		}
		return convSubDetailDataSetX;
	}

	/**
	 * 【调用存货核算入库核算接口】
	 */
	protected void calculatCostRecordCostUpdateService(List<Map<String, Object>> calcParamList, int index) {
		try {
			// With an empty parameter list the inventory service is not called at all.
			if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(calcParamList)) {
				LogUtils.logInfo(this.getContext().getInputArgs().getGetLogUniqueKey(), logger,
						String.format(ResManager.loadKDString("index%s【调用存货核算入库核算updateCostByCostSubElement】开始",
										"ActCalcAction_220",
										"macc-aca-algox", new Object[0]),
								index));

				long start = System.currentTimeMillis();
				// 是否反写结存
				Map<String, Object> commonMap = new HashMap<>();
				// Tells the service whether to write back to balances, using this level's setting.
				commonMap.put("isupdatebal",getContext().isLevelUpdateBal());
				@SuppressWarnings("unchecked")
				Map<String, Object> result = (HashMap<String, Object>) DispatchServiceHelper.invokeBizService("fi", "cal",
						"CostRecordCostUpdateService", "updateCostByCostSubElement",
						new Object[] { calcParamList, commonMap });
				// Any non-empty result map counts as failure. Its text goes into the exception
				// message.
				if (result != null && result.size() > 0) {
					logger.error(this.getContext().getInputArgs().getGetLogUniqueKey() + ",index" + index
									+ "【调用存货核算入库核算updateCostByCostSubElement】返回失败结果。",
							new KDBizException(result.toString()));
					throw new KDBizException(String.format(
							ResManager.loadKDString("【调用存货核算入库核算updateCostByCostSubElement】返回失败结果：%s",
									"ActCalcAction_221",
									"macc-aca-algox", new Object[0]),
							result.toString()));
				}
				LogUtils.logInfo(this.getContext().getInputArgs().getGetLogUniqueKey(), logger,
						String.format(
								ResManager.loadKDString("index%1$s【调用存货核算入库核算updateCostByCostSubElement】结束，耗时：%2$s",
										"ActCalcAction_222",
										"macc-aca-algox", new Object[0]),
								index, System.currentTimeMillis() - start));
			}
		} catch (Exception e) {
			// This also catches the KDBizException thrown above, so a failed result is logged
			// twice before being rethrown.
			logger.error(this.getContext().getInputArgs().getGetLogUniqueKey() + ",index" + index
					+ "【调用存货核算入库核算updateCostByCostSubElement】失败。", e);
			throw e;
		}
	}
}
