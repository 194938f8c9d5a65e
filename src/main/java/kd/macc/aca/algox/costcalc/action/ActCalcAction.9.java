package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class ActCalcAction extends AbstractActCalcAction {

	protected static final Log logger = LogFactory.getLog(ActCalcAction.class);

	/**
	 * Attaches the BOM unit quantity to detail rows, matched by cost object, sub-material and
	 * sub-material auxiliary property.
	 */
	private DataSetX unionAddBomCostDs(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			DataSet bomMainJoinCostObjectDs, JobSession session, DataSetX detailDataSetX, int i,
			DebugInfoMsgHandler msgHander) {
		boolean addBomField = true;
		if (!args.getBomCostCenterSet().isEmpty()) {
			DataSet bomDataSet = datainputFactory.buildBomSettingDataSet(args, bomMainJoinCostObjectDs);

			if (bomDataSet != null && !bomDataSet.isEmpty()) {
				addBomField = false;
				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					AcaDataSetXLogUtil.logDataSet(bomDataSet, args.getDebugColName(), args.getDebugColVal(),
							String.format(ResManager.loadKDString("%1$s:index:%2$s:Bom设置数据：", "ActCalcAction_254",
									"macc-aca-algox")/* @notranslate */,
									args.getGetLogUniqueKey(), i),
							msgHander);
				}
				DataSetX bomDataSetX = session.fromInput(new DataSetInput(bomDataSet));
				// A left join keeps every detail row. Rows with no BOM match get a null unitQty,
				// not zero. Only the detail fields plus unitQty are kept.
				detailDataSetX = detailDataSetX.leftJoin(bomDataSetX).on("costObjectId", "costObjectId")
						.on("subMatId", "subMaterialId").on("subMatAuxId", "subauxpty")
						.select(detailDataSetX.getRowMeta().getFieldNames(), new String[] { "unitQty" });
				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
							args.getDebugColVal(),
							String.format(ResManager.loadKDString("%1$s:index:%2$s:Bom设置数据：", "ActCalcAction_254",
									"macc-aca-algox")/* @notranslate */,
									args.getGetLogUniqueKey(), i),
							msgHander);
				}
			}
		}
		// This makes sure unitQty exists even when there are no BOM cost centers or the BOM
		// setting data is null or empty.
		if (addBomField) {
			detailDataSetX = detailDataSetX.addFields(new Field[] { new Field("unitQty", DataType.BigDecimalType) },
					new Object[] { BigDecimal.ZERO });
		}
		return detailDataSetX;
	}

	/**
	 * Adds into the caller's sets across calls. Product type "B" marks side products. A grade
	 * product group is collected only when it is not empty.
	 */
	protected void getFactProductInfo(ActCostCalcArgs args, DataSet tmpFactnedDataSet, Set<Long> sideProductIds,
			Set<Long> productGroupIds, Set<Long> gradeGroupIds, Set<Long> factnedMainJoinEntryIds, int i) {
		for (Row row : tmpFactnedDataSet) {
			String productType = row.getString("productType");
			Long matId = row.getLong("matId");
			if ("B".equals(productType)) {
				sideProductIds.add(matId);
			}
			factnedMainJoinEntryIds.add(row.getLong("srcEntryId"));
			productGroupIds.add(row.getLong("groupId"));
			Long gradeProdGroup = row.getLong("gradeprodgroup");
			if (!CadEmptyUtils.isEmpty(gradeProdGroup)) {
				gradeGroupIds.add(gradeProdGroup);
			}
		}
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString("第%s层副产品ID合计:", "ActCalcAction_196", "macc-aca-algox")/* @notranslate */, i),
					sideProductIds);
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString("第%s层产品组ID合计:", "ActCalcAction_197", "macc-aca-algox")/* @notranslate */, i),
					productGroupIds);
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger, String
					.format(ResManager.loadKDString("第%s层等级品产品组ID合计:", "ActCalcAction_243", "macc-aca-algox")/* @notranslate */, i),
					gradeGroupIds);
		}
	}

	/**
	 * 打印调试日志，输出成本计算汇总结果
	 */
	@SuppressWarnings("unused")
	private void printDebugCostObjectInfo(ActCostCalcArgs args,
			Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap, DebugInfoMsgHandler msgHander) {
		// The debug value is parsed as a cost object id only for the two cost-object debug
		// columns.
		if (StringUtils.isNotEmpty(args.getDebugColVal())
				&& ("costObjectId".equals(args.getDebugColName()) || "mainCostObjectId".equals(args.getDebugColName()))) {
			try {
				// A non-numeric debug value throws here. It is caught and logged, and nothing is
				// printed.
				Long costobjectId = Long.valueOf(args.getDebugColVal());
				Map<Long, AcaResultFinalResultVO> detailsMap = calcCostobjectFinalResultMap.get(costobjectId);
				if (detailsMap != null && msgHander != null) {
					msgHander.dealInfoMsg("\r\nAcaResultFinalResult-" + detailsMap);
				}
			} catch (Exception ex) {
				logger.info("期末成本计算-long类型转换问题，不需要关注", ex);
			}

		}
	}

	/**
	 * 已经计算的，无成本的调用单据更新服务更新成本
	 *
	 */
	protected void factedZeroCostRecordUpdateService(ActCostCalcArgs args,
			ActCostCalcDataInputFactory datainputFactory, int index, Set<Long> factnedMainJoinEntryIds,
			Set<Long> hasUpdateFactedEntryIds, List<Map<String, Object>> calcParamList,
			List<Object[]> addResultEntryIds) {
		// If no default sub-element can be resolved, the method returns before touching any of the
		// caller's collections, so nothing is zero-costed.
		setDefaultElementId(args);
		if (args.getDefaultSubElementId() == 0) {
			return;
		}
		// This mutates the caller's set: entries already updated are dropped, so only entries not
		// yet costed get a zero-cost record.
		factnedMainJoinEntryIds.removeAll(hasUpdateFactedEntryIds);
		if (factnedMainJoinEntryIds.isEmpty()) {
			return;
		}
		DataSet factedDs = datainputFactory.buildFactnedoutputInEntryIdDs(args, factnedMainJoinEntryIds);
		String msgFormat = ResManager.loadKDString("成本对象“%s”，未进行入库成本更新，进行零成本入库。", "ActCalcAction_259",
				"macc-aca-algox")/* @notranslate */;
		Map<Long, List<Map<String, Object>>> listMap = Maps.newHashMapWithExpectedSize(16);
		Map<Long, Set<String>> errorInfos = Maps.newHashMapWithExpectedSize(10);
		// Try-with-resources closes the fact dataset once it has been read.
		try (DataSet dealDs = factedDs) {
			for (Row row : dealDs) {
				Long entryId = row.getLong("srcEntryId");
				Long costObjectId = row.getLong("costObjectId");
				Long costcenter = row.getLong("costcenter");
				String costOjbectName = row.getString("costObjectName");

				Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
				map.put("outsourcetype", "");
				map.put("costsubelement", args.getDefaultSubElementId());
				map.put("cost", BigDecimal.ZERO);

				List<Map<String, Object>> list = Lists.newArrayList();
				list.add(map);
				// Keyed by entry id, so repeated rows for one entry yield a single calc param,
				// while the result rows below are still added once per row.
				listMap.put(entryId, list);

				// Every row gets an "A" zero-cost result row. A matching "B" row is added only
				// when calculating by cost element.
				addResultEntryIds.add(new Object[] { 0L, ID.genLongId(), row.getLong("srcBillId"), entryId, costObjectId,
						row.getString("productType"), args.getDefaultSubElementId(), row.getBigDecimal("proFinQty"),
						BigDecimal.ZERO, "A" });
				if (args.isCalbyCostElement()) {
					addResultEntryIds.add(new Object[] { 0L, ID.genLongId(), row.getLong("srcBillId"), entryId,
							costObjectId, row.getString("productType"), args.getDefaultSubElementId(),
							row.getBigDecimal("proFinQty"), BigDecimal.ZERO, "B" });
				}

				// Messages are grouped per cost center, and the set drops repeats of the same cost
				// object name.
				Set<String> errorInfo = errorInfos.computeIfAbsent(costcenter, t -> Sets.newHashSetWithExpectedSize(5));
				errorInfo.add(String.format(msgFormat, costOjbectName));
			}
		}
		for (Map.Entry<Long, List<Map<String, Object>>> mapEntry : listMap.entrySet()) {
			Long srcEntryId = mapEntry.getKey();
			List<Map<String, Object>> list = mapEntry.getValue();

			Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
			map.put("costaccount", args.getCostAccountId());
			map.put("bizbillentryid", srcEntryId);
			map.put("costinfo", list);
			calcParamList.add(map);
		}

		for (Map.Entry<Long, Set<String>> entry : errorInfos.entrySet()) {
			ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(),
					new ArrayList<>(entry.getValue()), "1");
		}
	}

	/**
	 * 设置默认成本要素ID
	 */
	public static void setDefaultElementId(ActCostCalcArgs args) {
		// Only an empty id is filled, so a default already set on args is kept.
		if (CadEmptyUtils.isEmpty(args.getDefaultSubElementId())) {
			args.setDefaultSubElementId(SubElementHelper.getDefSubElementId(args.getOrgId(), "001"));
		}
	}

	/*
	 * 负单价,零成本校验，直接流程终止
	 */
	protected boolean negUnitPriceDeal(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			DataSet calcInDataSet, DebugInfoMsgHandler msgHander) {

		// The zero-cost filter must be taken before calcInDataSet is reassigned to the
		// negative-price subset below.
		DataSet calcZeroCostDataSet = calcInDataSet.filter("cost=0 and groupcategoryid=0");
		calcInDataSet = calcInDataSet.filter("unitPrice<0");
		Map<Long, Set<String>> errorInfoMap = buildCalcFactTip(args, datainputFactory, calcInDataSet,
				ResManager.loadKDString("入库成本为负单价，请检查成本数据。", "ActCalcAction_133", "macc-aca-algox")/* @notranslate */);
		// Zero-cost rows only record tips and never stop the flow. Only negative unit prices make
		// this method return true.
		if (!calcZeroCostDataSet.isEmpty()) {
			Map<Long, Set<String>> tipInfoMap = buildCalcFactTip(args, datainputFactory, calcZeroCostDataSet,
					ResManager.loadKDString("入库成本为零成本，请检查成本数据。", "ActCalcAction_134", "macc-aca-algox")/* @notranslate */);
			if (!CadEmptyUtils.isEmpty(tipInfoMap)) {
				for(Entry<Long, Set<String>> entry : tipInfoMap.entrySet()) {
					ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(), new ArrayList<>(entry.getValue()), "1");
				}
			}
		}

		if (!CadEmptyUtils.isEmpty(errorInfoMap)) {
			for (Entry<Long, Set<String>> entry : errorInfoMap.entrySet()) {
				ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(), new ArrayList<>(entry.getValue()));
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds one tip per cost object, grouped by cost center. If a cost object appears under
	 * several centers, the last row read decides. A missing center falls back to 0L.
	 */
	private Map<Long, Set<String>> buildCalcFactTip(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			DataSet ds, String tip) {
		Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> srcEntryIds = Sets.newHashSetWithExpectedSize(16);
		Map<Long, Set<Long>> costobjectEntryIdMap = Maps.newHashMapWithExpectedSize(16);
		Map<Long, Long> costobjectCenterMap = Maps.newHashMapWithExpectedSize(10);

		for (Row row : ds) {
			Long costObjectId = row.getLong("costObjectId");
			Long costCenterId = row.getLong("costCenterId");
			costobjectIds.add(costObjectId);
			srcEntryIds.add(row.getLong("srcEntryId"));
			costobjectEntryIdMap.computeIfAbsent(costObjectId, t -> new HashSet<>(16)).add(row.getLong("srcEntryId"));
			costobjectCenterMap.put(costObjectId, costCenterId);
		}
		Map<Long, String> costobjectNumberMap = datainputFactory.buildCostObjectNameMap(costobjectIds);
		Map<Long, String> entryNumberMap = datainputFactory.buildFactEntryNumberMap(args, srcEntryIds);
		Map<Long, Set<String>> errorInfoMap = Maps.newHashMapWithExpectedSize(10);

		for (Entry<Long, Set<Long>> entry : costobjectEntryIdMap.entrySet()) {
			Set<Long> entryIdSet = entry.getValue();
			StringBuilder factSb = new StringBuilder();
			for (Long srcEntryId : entryIdSet) {
				// An entry with no number in the map is appended as the text "null".
				factSb.append("【").append(entryNumberMap.get(srcEntryId)).append("】").append(",");
			}
			Long costcenterId = costobjectCenterMap.get(entry.getKey());
			if (costcenterId == null) {
				costcenterId = 0L;
			}
			Set<String> errorInfos = errorInfoMap.computeIfAbsent(costcenterId, t -> Sets.newHashSetWithExpectedSize(10));
			errorInfos.add(tip
					+ String.format(ResManager.loadKDString("成本核算对象：%1$s，完工入库归集单号：%2$s；", "ActCalcAction_211", "macc-aca-algox")/* @notranslate */,
							costobjectNumberMap.get(entry.getKey()),
							factSb.length() == 0 ? "" : factSb.toString().substring(0, factSb.length() - 1)));
		}
		return errorInfoMap;
	}

}
