/*
 * Splits the completed cost of one cost-calculation object's rows among the products recorded for
 * it in calcCostobjectFinalResultMap. reduce first copies finQty into finTempQty.
 * calcSideProductCost then deducts the standard cost of type B products from the group's rows.
 * Unless only type B products were stocked in, calcMainJoinProductCost splits what remains between
 * type C and type A products. That split tries a configured allocation standard first, then fixed
 * quotas, then quantity-times-weight ratios. Rounding residue goes to the row with the largest
 * allocated amount, and subElementMap and subElementTypeMap are filled during side pricing, are
 * read afterwards and persist across reduce calls.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 主联副分配：按定额扣减副产品成本，并在主产品与联产品之间分配完工成本
 */
public class ActCalcJoinSideAllocFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(ActCalcJoinSideAllocFunction.class);

	/**
	 * Supplies the amount scale, level entry id, debug switch, message handler, cost account and
	 * organisation ids used throughout.
	 */
	private ActCostCalcArgsVo args;
	// 成本核算对象完工产品结果
	private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;

	/**
	 * Price entries, keyed by string, that getsidePriceDyo searches to price type B products per
	 * cost center.
	 */
	private Map<String, List<ProextraPriceVo>> proextraPriceMap;
	// 主联副产品分配类型
	private Map<String, String> allocTypeMap;
	// 主联副产品分配方式结果
	private Map<String, BigDecimal[]> weightMap;
	/**
	 * Sub-element id to type code, filled from price entries. It decides outsourcetype and isMfg
	 * for rows created in calcSideSubElementCost.
	 */
	private Map<Long, String> subElementTypeMap = Maps.newHashMapWithExpectedSize(8);
	// 子要素与要素的对应关系
	private Map<Long, Long> subElementMap = Maps.newHashMapWithExpectedSize(8);
	// 主联副产品分配标准
	private Map<String, String> proJoinStdMap = null;
	/**
	 * Standard values keyed as "standardId@costCenterId@costObjectId". They are read in
	 * mainJoinAllocStdCal either as ratio weights or as fixed amounts.
	 */
	private Map<String, BigDecimal> joinProdAllocStdValMap = null;

	/**
	 *
	 * @param args 参数实体
	 * @param proextraPriceMap
	 * @param calcCostobjectFinalResultMap 成本核算对象产品明细
	 * @param allocTypeMap
	 * @param weightMap
	 * @param proJoinStdMap
	 * @param joinProdAllocStdValMap
	 */
	public ActCalcJoinSideAllocFunction(ActCostCalcArgsVo args, Map<String, List<ProextraPriceVo>> proextraPriceMap,
			Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
			Map<String, String> allocTypeMap, Map<String, BigDecimal[]> weightMap, Map<String, String> proJoinStdMap,
			Map<String, BigDecimal> joinProdAllocStdValMap) {
		// Maps are stored as passed and are read, never replaced, by reduce.
		this.args = args;
		this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
		this.proextraPriceMap = proextraPriceMap;
		this.allocTypeMap = allocTypeMap;
		this.weightMap = weightMap;
		this.proJoinStdMap = proJoinStdMap;
		this.joinProdAllocStdValMap = joinProdAllocStdValMap;
	}

	@Override
	public RowMeta getResultRowMeta() {
		// Output keeps the input layout, so collected originals and copies made by getProductRow
		// share one field index set.
		return getSourceRowMeta();
	}

	/**
	 * 副产品按定额成本扣减，主联产品按分配标准或权重比例分配
	 */
	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {
		// finTempQty keeps each row's completed quantity from before any allocation changes
		// finQty. getProductRowTempFinQty later reads it as the base for splitting by-product
		// quantities.
		List<RowX> mainRows = Lists.newArrayList();
		for (RowX row : iter) {
			row.set(sourceRowMeta.getFieldIndex("finTempQty"), BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finQty"))));
			mainRows.add(row);
		}
		if (mainRows.isEmpty()) {
			return;
		}
		// The first row's costObjectId selects the product results for the whole group. When no
		// results exist for it, nothing is collected for this group.
		Long costObjectId = mainRows.get(0).getLong(sourceRowMeta.getFieldIndex("costObjectId"));
		if (!calcCostobjectFinalResultMap.containsKey(costObjectId)) {
			return;
		}

		boolean isCostobjectDebug = ActCalcFunctionHelper.isCostobjectDebug(args, costObjectId);
		StringBuilder debugMsg = null;
		if (isCostobjectDebug) {
			debugMsg = new StringBuilder();
			debugMsg.append(ResManager.loadKDString("主联分摊：\n", "ActCalcJoinSideAllocFunction_4", "macc-aca-algox", new Object[0]));
		}

		Map<Long, AcaResultFinalResultVO> resultVoMaps = calcCostobjectFinalResultMap.get(costObjectId);
		// With one product result, or when the helper finds no qualifying product, rows are passed
		// through unchanged and only the debug header is sent.
		if (resultVoMaps.size() == 1 || !ActCalcFunctionHelper.isContainsProductFactned(resultVoMaps)) {
			for (RowX row : mainRows) {
				collector.collect(row);
			}

			if (isCostobjectDebug && args.getMsgHander() != null && debugMsg != null) {
				args.getMsgHander().dealInfoMsg(debugMsg.toString());
			}
			return;
		}

		try {
			// This flag switches the side deduction between inAmt/inQty and finAmt/finQty (see
			// getSideAffectAmtIndex) and skips the main/joint split. Note that calcSideProductCost
			// clears and refills mainRows, possibly with new rows.
			boolean isOnlySideFactned = ActCalcFunctionHelper.isOnlySideFactned(resultVoMaps);
			// 副产品分摊计算
			List<RowX> sideRows = calcSideProductCost(mainRows, resultVoMaps, isOnlySideFactned, isCostobjectDebug,
					debugMsg);
			// 只有副产品生成入库成本时，移除无子要素且投入金额为零的行
			if (isOnlySideFactned) {
				// delRow is overwritten on each match, so at most one row is removed: the last one
				// with an empty subElementId, a zero calcAmt and isMfg equal to 1.
				RowX delRow = null;
				for (RowX row : mainRows) {
					Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
					BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("calcAmt")));
					int isMfg = row.getInteger(sourceRowMeta.getFieldIndex("isMfg"));
					if (CadEmptyUtils.isEmpty(subElementId) && BigDecimal.ZERO.compareTo(amount) == 0
							&& 1 == isMfg) {
						delRow = row;
					}
				}
				if (delRow != null) {
					mainRows.remove(delRow);
				}
			}

			// Stays null when only type B products were stocked in, so no joint rows are
			// collected.
			List<RowX> joinRows = null;
			// 不是只有副产品生成入库成本时，执行主联分摊
			if (!isOnlySideFactned) {
				// 主联分摊计算
				joinRows = calcMainJoinProductCost(mainRows, resultVoMaps);
			}

			// Output order is the possibly modified main rows, then by-product rows, then
			// joint-product rows.
			for (RowX row : mainRows) {
				collector.collect(row);
			}
			for (RowX row : sideRows) {
				collector.collect(row);
			}
			if (joinRows != null) {
				for (RowX row : joinRows) {
					collector.collect(row);
				}
			}
		} catch (Exception ex) {
			// The exception text is added to the debug log and the exception is rethrown. The
			// finally block then sends the debug text once, whether or not an error occurred.
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append("Exceptoin").append(ex.getMessage());
			}
			throw ex;
		} finally {
			if (isCostobjectDebug && args.getMsgHander() != null && debugMsg != null) {
				args.getMsgHander().dealInfoMsg(debugMsg.toString());
			}
		}
	}

	/**
	 * For each sub-element that has more than one row, splits each non-B product's fixed quota
	 * (element [1] of the helper array) across those rows in proportion to their finAmt. The
	 * result maps row to costObjectId to amount. Sub-elements with a single row get no entry, so
	 * fixedAmtCal uses the whole quota for them. It must run before any row's finAmt is
	 * reallocated.
	 */
	private Map<RowX, Map<Long, BigDecimal>> calcJoinFixValue(List<RowX> mainRows, Map<Long, AcaResultFinalResultVO> resultVoMaps){
		Map<Long, List<RowX>> subEleRowMaps = new HashMap<>(10);
		for (RowX mainRow : mainRows) {
			Long subElementId = mainRow.getLong(sourceRowMeta.getFieldIndex("subElementId"));
			subEleRowMaps.computeIfAbsent(subElementId, t -> new ArrayList<>(10)).add(mainRow);
		}

		Map<RowX, Map<Long, BigDecimal>> rowFixAmtMap = new HashMap<>(10);
		for (Map.Entry<Long, List<RowX>> subEleEntry : subEleRowMaps.entrySet()) {
			// The quota map depends only on the sub-element. An empty or null map means this
			// sub-element has no quota products.
			Map<Long, BigDecimal[]> groupCostobjFixedMap = ActCalcFunctionHelper.getGroupCostObjectFixedAmt(resultVoMaps, weightMap, subEleEntry.getKey());
			if ((groupCostobjFixedMap != null) && (!groupCostobjFixedMap.isEmpty())) {
				for (Map.Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
					BigDecimal qty = entry.getValue().getProFinQtyDealScrapQty();
					// Products with zero quantity and type B products receive no quota share.
					if ((qty.compareTo(BigDecimal.ZERO) == 0)
							|| ("B".equals(entry.getValue().getProductType()))) {
						continue;
					}

					if (groupCostobjFixedMap.containsKey(entry.getKey())) {
						BigDecimal fixedAmt = groupCostobjFixedMap.get(entry.getKey())[1];
						if(subEleEntry.getValue().size() > 1) {
							BigDecimal totalAmt = BigDecimal.ZERO;
							for (RowX row : subEleEntry.getValue()) {
								totalAmt = totalAmt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt"))));
							}

							Map<RowX, BigDecimal> rowRadioMap = Maps.newHashMapWithExpectedSize(10);
							for (RowX row : subEleEntry.getValue()) {
								// If the rows' finAmt sum is zero, each row gets an equal share.
								// For example, three rows give a ratio of 0.3333333333.
								if (totalAmt == null || totalAmt.compareTo(BigDecimal.ZERO) == 0) {
									rowRadioMap.put(row, BigDecimal.ONE.divide(new BigDecimal(subEleEntry.getValue().size()), 10,
													RoundingMode.HALF_UP));
								} else {
									BigDecimal finAmt = BigDecimalUtil
											.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
									rowRadioMap.put(row,
											finAmt.divide(totalAmt, 10, RoundingMode.HALF_UP));
								}
							}

							BigDecimal diff = fixedAmt;
							RowX maxRow = null;
							for (RowX row : subEleEntry.getValue()) {
								BigDecimal radio = rowRadioMap.get(row);
								if (radio == null) {
									radio = BigDecimal.ZERO;
								}
								// Rounded to the amount scale. A quota of 10 over three equal rows
								// gives 3.33 each at scale 2, which leaves a diff of 0.01.
								BigDecimal allocAmt = fixedAmt.multiply(radio).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
								diff = diff.subtract(allocAmt);
								rowFixAmtMap.computeIfAbsent(row, t -> new HashMap<>()).put(entry.getKey(), allocAmt);
								// maxRow tracks the row with the largest allocation for this
								// product. A tie keeps the earlier row because the comparison is
								// strict.
								if (maxRow == null) {
									maxRow = row;
									continue;
								}

								Map<Long, BigDecimal> cbFixAmtMap = rowFixAmtMap.get(maxRow);
								if (cbFixAmtMap != null && cbFixAmtMap.containsKey(entry.getKey())
										&& allocAmt.compareTo(cbFixAmtMap.get(entry.getKey())) > 0) {
									maxRow = row;
								}
							}
							// The residue goes to maxRow, so per-row shares add up to the quota.
							// In the example above, the first row becomes 3.34.
							if (diff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
								Map<Long, BigDecimal> cbFixAmtMap = rowFixAmtMap.get(maxRow);
								if (cbFixAmtMap != null && cbFixAmtMap.containsKey(entry.getKey())) {
									cbFixAmtMap.put(entry.getKey(), cbFixAmtMap.get(entry.getKey()).add(diff));
								}
							}
						}
					}
				}
			}
		}
		return rowFixAmtMap;
	}

	// 主联产品分摊
	private List<RowX> calcMainJoinProductCost(List<RowX> mainRows, Map<Long, AcaResultFinalResultVO> resultVoMaps) {
		// 分摊产品列表
		List<RowX> joinRows = Lists.newArrayList();
		// 当生产入库成本包含的产品都不是联产品，则直接返回空的联产品分摊成本
		if (!ActCalcFunctionHelper.isContainsProductFacted(resultVoMaps, "A")) {
			// With no type A product there is nothing to split, and main rows keep their amounts.
			return joinRows;
		}
		// Computed once, before the loop below changes any finAmt, because the per-row quota split
		// is based on the original finAmt values.
		Map<RowX, Map<Long, BigDecimal>> rowFixAmtMap = calcJoinFixValue(mainRows, resultVoMaps);
		for (RowX mainRow : mainRows) {
			// A true result means the configured standard fully allocated this row. A false result
			// falls through to the quota and weight paths.
			if (mainJoinAllocStdCal(resultVoMaps, mainRow, joinRows)) {
				continue;
			}
			Long subElementId = mainRow.getLong(sourceRowMeta.getFieldIndex("subElementId"));
			String mftOrderNo = mainRow.getString(sourceRowMeta.getFieldIndex("mftOrderNo"));
			Long mainCostObjectId = mainRow.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
			// A missing precision means quantities are rounded to whole units.
			Integer subMatUnitPrecision = mainRow.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
			if (subMatUnitPrecision == null) {
				subMatUnitPrecision = 0;
			}
			// 获取分配标准结果
			Map<Long, BigDecimal> groupCostobjWeightMap = ActCalcFunctionHelper.getGroupCostObjectWeight(resultVoMaps,
					allocTypeMap, weightMap, subElementId);
			// 成本核算对象定额结果
			Map<Long, BigDecimal[]> groupCostobjFixedMap = ActCalcFunctionHelper.getGroupCostObjectFixedAmt(resultVoMaps,
					weightMap, subElementId);
			// 部分成本核算对象定额，部分成本核算对象不定额
			if (groupCostobjFixedMap != null && !groupCostobjFixedMap.isEmpty()) {
				// fixedAmtCal creates the quota rows and reduces mainRow's finAmt/finQty to the
				// remainder. If no non-quota product remains, the row is finished. Otherwise only
				// that remainder is split by weight below.
				boolean isContainElseFact = fixedAmtCal(resultVoMaps, mainRow, groupCostobjFixedMap, joinRows,
						subMatUnitPrecision, rowFixAmtMap);
				if (!isContainElseFact) {
					continue;
				}
			}
			// 需要常规金额比例分配
			BigDecimal totalMuilt = BigDecimal.ZERO;
			// The first pass sums qty × weight over non-B products that have a weight and a
			// non-zero quantity, excluding quota products. The type A and type C flags are set
			// before the quota check, so they also count quota products.
			BigDecimal maxMuilt = null;
			boolean isAllFinQtyZero = true;
			boolean isContainJoinFact = false;
			boolean isContainMainFact = false;
			for (Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
				if ("B".equals(entry.getValue().getProductType()) || !groupCostobjWeightMap.containsKey(entry.getKey())){
					continue;
				}
				BigDecimal qty = entry.getValue().getProFinQtyDealScrapQty();
				if (qty.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				if ("A".equals(entry.getValue().getProductType())) {
					isContainJoinFact = true;
				} else if ("C".equals(entry.getValue().getProductType())) {
					isContainMainFact = true;
				}
				if (groupCostobjFixedMap != null && groupCostobjFixedMap.containsKey(entry.getKey())) {
					continue;
				}
				isAllFinQtyZero = false;
				BigDecimal weight = groupCostobjWeightMap.get(entry.getKey());
				BigDecimal multi = qty.multiply(weight);
				totalMuilt = totalMuilt.add(multi);
				// maxMuilt holds the largest absolute product term. It is used as the divisor when
				// positive and negative terms cancel out.
				if (maxMuilt == null || maxMuilt.compareTo(multi.abs()) < 0) {
					maxMuilt = multi.abs();
				}
			}
			// Example: terms 10 and -10 sum to 0, so the divisor becomes 10 and the ratios are 1
			// and -1. If every term is 0, the total stays 0 and the error branch below runs.
			if (totalMuilt.compareTo(BigDecimal.ZERO) == 0) {
				if (maxMuilt != null) {
					totalMuilt = maxMuilt;
				}
			}
			// 产品系数*含废的入库数量之和=0，无法分摊，提示“主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，工单编号【%1$s】，成本对象【%2$s】，子要素【%3$s】。”
			if (totalMuilt.compareTo(BigDecimal.ZERO) == 0 && !isAllFinQtyZero) {
				DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId,
						"cad_costobject", "costcenter,name");
				DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId,
						"cad_subelement", "name");
				String errStr = String.format(
						ResManager.loadKDString(
								"主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，工单编号【%1$s】，成本对象【%2$s】，子要素【%3$s】。",
								"ActCalcJoinSideAllocFunction_0", "macc-aca-algox", new Object[0]),
						mftOrderNo, costObjectDyo != null ? costObjectDyo.getString("name") : "",
						subElementDyo != null ? subElementDyo.getString("name") : "");
				ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
						costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0l,
						errStr);
				return joinRows;
			}
			// 需保证生产入库成本行数量*比例 之和等于生产入库成本的总数量，生产入库成本行金额*比例 之和等于生产入库成本的总金额
			BigDecimal mainJoinFinQty = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")));
			BigDecimal mainJoinFinAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
			BigDecimal diffFinQty = mainJoinFinQty;
			BigDecimal diffFinAmt = mainJoinFinAmt;
			RowX allocMaxRow = null;
			// The second pass also skips products whose cost-center quantity map is empty. Their
			// share is not allocated and ends up in the residue.
			for (Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
				if ("B".equals(entry.getValue().getProductType())
						|| !groupCostobjWeightMap.containsKey(entry.getKey())
						|| CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
					continue;
				}
				if (groupCostobjFixedMap != null && groupCostobjFixedMap.containsKey(entry.getKey())) {
					continue;
				}
				BigDecimal qty = entry.getValue().getProFinQtyDealScrapQty();
				BigDecimal weight = groupCostobjWeightMap.get(entry.getKey());
				BigDecimal multi = qty.multiply(weight);
				BigDecimal radio = BigDecimal.ZERO;
				if (totalMuilt.compareTo(BigDecimal.ZERO) != 0) {
					radio = multi.divide(totalMuilt, 10, RoundingMode.HALF_UP);
				}
				// Example: finAmt 1000, finQty 50, with type C at qty 30 and weight 1 and type A
				// at qty 20 and weight 2. The terms are 30 and 40 out of 70, giving amounts 428.57
				// and 571.43 and quantities 21 and 29 at precision 0, so both residues are zero.
				BigDecimal allocAmt = radio.multiply(mainJoinFinAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
				BigDecimal allocQty = radio.multiply(mainJoinFinQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
				diffFinQty = diffFinQty.subtract(allocQty);
				diffFinAmt = diffFinAmt.subtract(allocAmt);
				// 1.本联产品分配
				if ("C".equals(entry.getValue().getProductType())) {
					mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
					mainRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);
					if (allocMaxRow == null
							|| allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) < 0) {
						allocMaxRow = mainRow;
					}
					continue;
				}
				// 2.联副产品分配
				RowX joinRow = getProductRow(mainRow, entry.getKey(), entry.getValue(), true, false);
				joinRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
				joinRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);
				if (allocMaxRow == null
						|| allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) < 0) {
					allocMaxRow = joinRow;
				}
				joinRows.add(joinRow);
			}
			
			// Residue from rounding is added to the row holding the largest amount, so the
			// allocated rows add up to the original finQty and finAmt.
			if (diffFinQty.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
				allocMaxRow.set(sourceRowMeta.getFieldIndex("finQty"), allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")).add(diffFinQty));
			}
			if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
			    allocMaxRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).add(diffFinAmt));	
			}
			// When only type A products had quantity, mainRow got no share and is zeroed. This
			// happens after the residue step, which cannot have targeted mainRow in that case.
			if (!isContainMainFact && isContainJoinFact) {
				mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
				mainRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
			}
		}
		return joinRows;
	}


	/**
	 * Uses the standard configured for the cost account, cost center and sub-element. The returned
	 * tuple's first value prefixes the lookup keys. A second value of "1" treats standard values
	 * as fixed amounts, and any other value treats them as ratio weights. Returns false so the
	 * caller can fall back, and true once mainRow has been split.
	 */
	private boolean mainJoinAllocStdCal(Map<Long, AcaResultFinalResultVO> resultVoMaps, RowX mainRow, List<RowX> joinRows) {
		if (CadEmptyUtils.isEmpty(proJoinStdMap)){
			return false;
		}
		Long subElementId = mainRow.getLong(sourceRowMeta.getFieldIndex("subElementId"));
		Long costCenterId = mainRow.getLong(sourceRowMeta.getFieldIndex("costCenterId"));
		Long mainCostObjectId = mainRow.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
		Integer subMatUnitPrecision = mainRow.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
		if (subMatUnitPrecision == null) {
			subMatUnitPrecision = 0;
		}
		String allocStd = ActCalcFunctionHelper.getMainJoinProAllocStd(args.getCostAccountId(), costCenterId, subElementId,
				proJoinStdMap);
		if (allocStd == null) {
			return false;
		}

		// Resolves the configured standard into the key prefix (t1) and the calculation mode (t2).
		Tuple2<Long, String> tuple2 = ActCalcFunctionHelper.getMainJoinProAllocStdVal(allocStd);

		if (CadEmptyUtils.isEmpty(joinProdAllocStdValMap)) {
			return false;
		}

		Map<Long, BigDecimal> costobjectRadioMap = Maps.newHashMapWithExpectedSize(8);
		BigDecimal totalMuilt = BigDecimal.ZERO;
		boolean isAllFinQtyZero = true;
		boolean isContainJoinFact = false;
		boolean isContainMainFact = false;
		// Sums standard values over non-B products with non-zero quantity. Products without a
		// value get weight zero later.
		for (Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
			BigDecimal qty = entry.getValue().getProFinQtyDealScrapQty();
			if (qty.compareTo(BigDecimal.ZERO) == 0 || "B".equals(entry.getValue().getProductType())) {
				continue;
			}
			if ("A".equals(entry.getValue().getProductType())) {
				isContainJoinFact = true;
			} else if ("C".equals(entry.getValue().getProductType())) {
				isContainMainFact = true;
			}
			isAllFinQtyZero = false;

			String key = String.format("%s@%s@%s", tuple2.t1, entry.getValue().getCostcenterId(), entry.getKey());
			if (joinProdAllocStdValMap.containsKey(key)) {
				BigDecimal allocStdVal = joinProdAllocStdValMap.get(key);
				if (allocStdVal != null) {
					totalMuilt = totalMuilt.add(allocStdVal);
					costobjectRadioMap.put(entry.getKey(), allocStdVal);
				}
			}
		}
		// No product has a quantity, so the caller's path is used and no error is recorded.
		if (isAllFinQtyZero) {
			return false;
		}

		// A standard is configured but no usable values exist. The error is recorded with flag "1"
		// and the caller falls back to quota and weight allocation.
		if (costobjectRadioMap.isEmpty() || totalMuilt.compareTo(BigDecimal.ZERO) == 0) {
			DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId,
					"cad_costobject", "costcenter,name");
			DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId,
					"cad_subelement", "name");
			String errStr = String.format(
					ResManager.loadKDString("成本中心配置了主联产品分配标准，未找到分配标准值，成本核算对象“%1$s”，成本子要素“%2$s”。", "ActCalcJoinSideAllocFunction_5", "macc-aca-algox", new Object[0]),
					costObjectDyo != null ? costObjectDyo.getString("name") : "",
					subElementDyo != null ? subElementDyo.getString("name") : "");
			ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
					costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0l,
					errStr, "1");
			return false;
		}

		// Any mode other than "1" divides each value by the total.
		boolean radioCalc = !"1".equals(tuple2.t2);
		BigDecimal mainJoinFinQty = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")));
		BigDecimal mainJoinFinAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
		BigDecimal diffFinQty = mainJoinFinQty;
		BigDecimal diffFinAmt = mainJoinFinAmt;
		RowX allocMaxRow = null;
		for (Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			BigDecimal qty = entry.getValue().getProFinQtyDealScrapQty();
			if (qty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			BigDecimal weight = costobjectRadioMap.get(entry.getKey());
			if(weight == null){
				weight = BigDecimal.ZERO;
			}
			BigDecimal allocAmt = BigDecimal.ZERO;
			BigDecimal allocQty = BigDecimal.ZERO;
			if (radioCalc) {
				// Example: values 3 and 1 with finAmt 200 give ratios 0.75 and 0.25, which means
				// amounts 150 and 50.
				BigDecimal radio = weight.divide(totalMuilt, 10, RoundingMode.HALF_UP);
				allocAmt = radio.multiply(mainJoinFinAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
				allocQty = radio.multiply(mainJoinFinQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
			} else {
				// In fixed mode the value is the amount itself and the quantity follows that
				// amount's share of finAmt. For example, a value of 80 against finAmt 200 and
				// finQty 10 gives quantity 4. Any gap to finAmt goes to the residue.
				allocAmt = weight.setScale(args.getAmtScale(), RoundingMode.HALF_UP);
				if (allocAmt.compareTo(BigDecimal.ZERO) != 0 && mainJoinFinAmt.compareTo(BigDecimal.ZERO) != 0
						&& mainJoinFinQty.compareTo(BigDecimal.ZERO) != 0) {
					allocQty = allocAmt.divide(mainJoinFinAmt, 10, RoundingMode.HALF_UP).multiply(mainJoinFinQty)
							.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
				}
			}

			diffFinQty = diffFinQty.subtract(allocQty);
			diffFinAmt = diffFinAmt.subtract(allocAmt);
			// 1.本联产品分配
			if ("C".equals(entry.getValue().getProductType())) {
				mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
				mainRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);
				if (allocMaxRow == null
						|| allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) < 0) {
					allocMaxRow = mainRow;
				}
				continue;
			}
			// Non-C products with nothing allocated get no row.
			if (allocAmt.compareTo(BigDecimal.ZERO) == 0 && allocQty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// 2.联副产品分配
			RowX joinRow = getProductRow(mainRow, entry.getKey(), entry.getValue(), true, false);
			joinRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
			joinRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);
			if (allocMaxRow == null
					|| allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) < 0) {
				allocMaxRow = joinRow;
			}
			joinRows.add(joinRow);
		}
		// Zeroing happens before the residue step. If mainRow is still the fallback allocMaxRow,
		// it keeps the whole residue.
		if (!isContainMainFact && isContainJoinFact) {
			mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
			mainRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
		}
		
		// If no row received an allocation, mainRow absorbs the residue.
		if (allocMaxRow == null) {
			allocMaxRow = mainRow;
		}
		
		if (diffFinQty.compareTo(BigDecimal.ZERO) != 0) {
			allocMaxRow.set(sourceRowMeta.getFieldIndex("finQty"), allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")).add(diffFinQty));
		}
		if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0) {
		    allocMaxRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).add(diffFinAmt));		
		}
		return true;
	}

	/**
	 * For each non-B product with a quota and non-zero quantity, creates a copy row carrying its
	 * quota and subtracts it from mainRow. The quota is the per-row split from calcJoinFixValue
	 * when present, otherwise the whole quota. Returns true when a product without a quota
	 * remains, so weight allocation must follow.
	 */
	private boolean fixedAmtCal(Map<Long, AcaResultFinalResultVO> resultVoMaps, RowX mainRow,
			Map<Long, BigDecimal[]> groupCostobjFixedMap, List<RowX> joinRows,
			Integer subMatUnitPrecision, Map<RowX, Map<Long, BigDecimal>> rowFixAmtMap) {
		BigDecimal mainJoinFinQty = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")));
		BigDecimal mainJoinFinAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
		// 实有产品数量
		BigDecimal fixedAmtFinQty = mainJoinFinQty;
		BigDecimal fixedAmtFinAmt = mainJoinFinAmt;
		// 是否存在非定额产品
		boolean isContainElseFact = false;
		for (Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
			BigDecimal qty = entry.getValue().getProFinQtyDealScrapQty();
			if (qty.compareTo(BigDecimal.ZERO) == 0 || "B".equals(entry.getValue().getProductType())) {
				continue;
			}
			// 实有
			if(!groupCostobjFixedMap.containsKey(entry.getKey())) {
				isContainElseFact = true;
				continue;
			}
			// 定额
			BigDecimal fixedAmt = groupCostobjFixedMap.get(entry.getKey())[1];
			Map<Long, BigDecimal> cbFixAmtMap = rowFixAmtMap.get(mainRow);
			if(cbFixAmtMap != null && cbFixAmtMap.containsKey(entry.getKey())) {
				fixedAmt = cbFixAmtMap.get(entry.getKey());
			}
			BigDecimal fixedFinQty = BigDecimal.ZERO;
			// The quantity follows the amount share. For example, quota 100 against finAmt 500 and
			// finQty 20 gives 4, leaving the main row at 400 and 16.
			if (fixedAmt.compareTo(BigDecimal.ZERO) != 0 && mainJoinFinAmt.compareTo(BigDecimal.ZERO) != 0
					&& mainJoinFinQty.compareTo(BigDecimal.ZERO) != 0) {
				fixedFinQty = fixedAmt.divide(mainJoinFinAmt, 10, RoundingMode.HALF_UP).multiply(mainJoinFinQty)
						.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
			}
			// 联副产品分配
			RowX joinRow = getProductRow(mainRow, entry.getKey(), entry.getValue(), true, false);
			joinRow.set(sourceRowMeta.getFieldIndex("finAmt"), fixedAmt);
			joinRow.set(sourceRowMeta.getFieldIndex("finQty"), fixedFinQty);
			joinRows.add(joinRow);
			fixedAmtFinQty = fixedAmtFinQty.subtract(fixedFinQty);
			fixedAmtFinAmt = fixedAmtFinAmt.subtract(fixedAmt);
		}
		// When every eligible product had a quota, the remainder moves into inQty/inAmt and the
		// completed fields are cleared. Otherwise the remainder stays in finQty/finAmt for the
		// weight split.
		if (!isContainElseFact) {
			mainRow.set(sourceRowMeta.getFieldIndex("inQty"),
					mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("inQty")).add(fixedAmtFinQty));
			mainRow.set(sourceRowMeta.getFieldIndex("inAmt"),
					mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")).add(fixedAmtFinAmt));
			mainRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
			mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
		}else {
			mainRow.set(sourceRowMeta.getFieldIndex("finQty"), fixedAmtFinQty);
			mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), fixedAmtFinAmt);
		}
		return isContainElseFact;
	}

	// 副产品分摊计算
	private List<RowX> calcSideProductCost(List<RowX> mainRows, 
		Map<Long, AcaResultFinalResultVO> resultVoMaps, boolean isOnlySideFactned,
		boolean isCostobjectDebug, StringBuilder debugMsg) {
		
		List<RowX> colRows = Lists.newArrayList();
		// Takes the most recent non-null outsource flag in map iteration order. A product may
		// therefore use a flag read from an entry visited before it.
		boolean isOutSource = false;
		// 无副产品分摊
		if (!ActCalcFunctionHelper.isContainsProductFacted(resultVoMaps, "B")) {
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append("NotContainsSideProductFacted").append("\n");
			}
			return colRows;
		}
		if (isCostobjectDebug && debugMsg != null) {
			debugMsg.append("OnlySideFactned").append(isOnlySideFactned).append("\n");
		}
		BigDecimal sideTotalAmt = BigDecimal.ZERO;
		BigDecimal curInAmt = BigDecimal.ZERO;
		BigDecimal curFinAmt = BigDecimal.ZERO;
		Long mainCostObjectId = mainRows.get(0).getLong(sourceRowMeta.getFieldIndex("costObjectId"));
		/*
		 * ∑副产品在各成本中心入库数量*当前副产品在成本中心成本标准
		 * 所有副产品计算出需要扣减的总金额，然后按照比例扣减主产品成本
		 */
		Map<Long, Map<String, List<RowX>>> elementCalcRowsMap = Maps.newHashMapWithExpectedSize(16);

		// The first row is kept as the template for rows created when a priced sub-element has no
		// row of its own.
		RowX baseRow = null;
		int i = 0;
		for (RowX row : mainRows) {
			if (i == 0) {
				baseRow = row;
			}
			i++;
			Long elementId = row.getLong(sourceRowMeta.getFieldIndex("elementId"));
			Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
			// Seeds sub-element to element links from the rows. getSideSubElementCostMap later
			// adds the links from price entries.
			subElementMap.put(subElementId, elementId);
			String outsourcetype = row.getString(sourceRowMeta.getFieldIndex("outsourcetype"));
			// Rows are grouped by sub-element and then by outsourcetype, so deductions can target
			// one outsource group.
			Map<String, List<RowX>> outSourceTypeRowMap = elementCalcRowsMap.computeIfAbsent(subElementId,
					t -> Maps.newHashMapWithExpectedSize(2));
			outSourceTypeRowMap.computeIfAbsent(outsourcetype, t -> Lists.newArrayList()).add(row);
			// Input (calcAmt) and completed (finAmt) totals are taken before any deduction. They
			// are compared with the summed by-product cost afterwards.
			curInAmt = curInAmt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("calcAmt"))));
			curFinAmt = curFinAmt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt"))));
		}

		for (Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
			AcaResultFinalResultVO resultVo = entry.getValue();
			// Only type B products with cost-center quantities are priced and deducted.
			if (resultVo.getOutsource() != null) {
				isOutSource = resultVo.getOutsource();
			}
			if ("B".equals(resultVo.getProductType()) && resultVo.getCostcenterFinQtyMap() != null) {
				Map<Long, BigDecimal> sideSubElementCostMap = getSideSubElementCostMap(resultVo);
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append("sideElementMap:\n");
					for (Entry<Long, BigDecimal> sideCostMapEntry : sideSubElementCostMap.entrySet()) {
						debugMsg.append(sideCostMapEntry.getKey()).append("->")
								.append(sideCostMapEntry.getValue() == null ? "0"
										: sideCostMapEntry.getValue().toPlainString());
					}
				}
				// Each sub-element cost is rounded in place before summing, so sideTotalAmt equals
				// the amounts actually deducted.
				for (Entry<Long, BigDecimal> elementEntry : sideSubElementCostMap.entrySet()) {
					elementEntry.setValue(elementEntry.getValue().setScale(args.getAmtScale(), RoundingMode.HALF_UP));
					sideTotalAmt = sideTotalAmt.add(elementEntry.getValue());
				}

				// Deduction may add new rows to elementCalcRowsMap, so mainRows is rebuilt from
				// the map afterwards. Its order then follows map iteration, not input order.
				colRows.addAll(calcSideSubElementCost(sideSubElementCostMap, elementCalcRowsMap, entry.getKey(),
						resultVo, baseRow, isOutSource, isOnlySideFactned, isCostobjectDebug, debugMsg));
				mainRows.clear();
				for (Entry<Long, Map<String, List<RowX>>> entryMap : elementCalcRowsMap.entrySet()) {
					for (Entry<String, List<RowX>> detailMap : entryMap.getValue().entrySet()) {
						mainRows.addAll(detailMap.getValue());
					}
				}
			}
		}
		// These checks only record an error. The deductions already made stay in place. The first
		// check compares against input cost, the second against completed cost.
		if (isOnlySideFactned) {
			// 如果所有副产品在各消耗成本中心的成本和>=产品投入成本，提示扣减副产品失败
			if (sideTotalAmt.compareTo(curInAmt) >= 0) {
				DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId,
						"cad_costobject", "costcenter,name");
				String errStr = String.format(
						ResManager.loadKDString("主联副分配扣减副产品失败，副产品的定额成本之和>=产品投入成本，主产品成本对象“%1$s” ,差额为“%2$s”。", "ActCalcJoinSideAllocFunction_1", "macc-aca-algox", new Object[0]),
						costObjectDyo != null ? costObjectDyo.getString("name") : "",
						BigDecimalUtil.toString(sideTotalAmt.subtract(curInAmt)));
				ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
						costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0l, errStr, "1");
			}
		} else {
			// 如果所有副产品在各消耗成本中心的成本和大于等于完工入库总金额，提示扣减副产品失败
			if (sideTotalAmt.compareTo(curFinAmt) >= 0) {
				DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingle(mainCostObjectId,
						"cad_costobject", "name,costcenter");
				String errStr = String.format(
						ResManager.loadKDString("主联副分配扣减副产品失败，副产品的定额成本之和大于等于完工产品成本，主产品成本对象“%1$s”，差额为“%2$s”。", "ActCalcJoinSideAllocFunction_2", "macc-aca-algox", new Object[0]),
						costObjectDyo != null ? costObjectDyo.getString("name") : "",
						BigDecimalUtil.toString(sideTotalAmt.subtract(curFinAmt)));
				ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
						costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0l, errStr);
			}
		}

		return colRows;
	}

	// 副产品扣减本联产品成本
	private List<RowX> calcSideSubElementCost(Map<Long, BigDecimal> sideSubElementCostMap,
			Map<Long, Map<String, List<RowX>>> elementCalcRowsMap, Long costobjectId,
			AcaResultFinalResultVO resultVo, RowX baseRow, boolean isOutSource, boolean isOnlySideFactned,
			boolean isCostobjectDebug, StringBuilder debugMsg) {

		List<RowX> sideRows = Lists.newArrayList();

		for (Entry<Long, BigDecimal> entry : sideSubElementCostMap.entrySet()) {
			Long subelementId = entry.getKey();
			Long elementId = subElementMap.get(subelementId);

			// No row exists for this sub-element. A negative-cost row for the main cost object (on
			// inAmt or finAmt) and a positive by-product row are created so the two net to zero.
			// When the result is flagged as outsourced, outsourcetype is "D" for type codes 001
			// and 002 and "A" otherwise.
			if (!elementCalcRowsMap.containsKey(subelementId)) {
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append("Not has elementCalcRows:").append(subelementId).append("\n");
				}
				// The type code comes from the price entries read in getSideSubElementCostMap,
				// which must run first.
				String subElementType = subElementTypeMap.get(subelementId);
				String outSourceType = "";
				if (isOutSource) {
					if ("001".equals(subElementType) || "002".equals(subElementType)) {
						outSourceType = "D";
					} else {
						outSourceType = "A";
					}
				}

				RowX mainRow = getProductRow(baseRow, costobjectId, resultVo, false, true);
				mainRow.set(sourceRowMeta.getFieldIndex("outsourcetype"), outSourceType);
				// isSetProduct is false, so the row keeps baseRow's cost object and carries the
				// cost as a negative amount.
				mainRow.set(getSideAffectAmtIndex(isOnlySideFactned), entry.getValue().negate());
				mainRow.set(sourceRowMeta.getFieldIndex("elementId"), elementId);
				mainRow.set(sourceRowMeta.getFieldIndex("subElementId"), subelementId);
				// Only type code 001 gets isMfg 0, overriding the 1 set by getProductRow.
				if("001".equals(subElementType)) {
					mainRow.set(sourceRowMeta.getFieldIndex("isMfg"),0);
				}else {
					mainRow.set(sourceRowMeta.getFieldIndex("isMfg"),1);
				}
				List<RowX> newMainRows = Lists.newArrayList();
				newMainRows.add(mainRow);

				Map<String, List<RowX>> outsourceTypeMap = Maps.newHashMapWithExpectedSize(4);
				outsourceTypeMap.put(outSourceType, newMainRows);

				// Registering the row lets a later type B product with the same sub-element deduct
				// from it instead of creating another.
				elementCalcRowsMap.put(subelementId, outsourceTypeMap);

				// The by-product row always records the cost in finAmt, whichever mode is active.
				RowX newRow = getProductRow(baseRow, costobjectId, resultVo, true, true);
				newRow.set(sourceRowMeta.getFieldIndex("finAmt"), entry.getValue());
				newRow.set(sourceRowMeta.getFieldIndex("elementId"), elementId);
				newRow.set(sourceRowMeta.getFieldIndex("subElementId"), subelementId);
				if("001".equals(subElementType)) {
					newRow.set(sourceRowMeta.getFieldIndex("isMfg"),0);
				}else {
					newRow.set(sourceRowMeta.getFieldIndex("isMfg"),1);
				}
				sideRows.add(newRow);
				continue;
			}
			Map<String, List<RowX>> outSourceTypeRowMap = elementCalcRowsMap.get(subelementId);
			List<RowX> splitRows = Lists.newArrayList();
			// For outsourced products, rows with outsourcetype "A" are preferred. Otherwise the
			// first group in map order is used, since the loop breaks on its first entry.
			if (isOutSource) {
				if (outSourceTypeRowMap.containsKey("A")) {
					splitRows = outSourceTypeRowMap.get("A");
				} else {
					int i = 0;
					for (Entry<String, List<RowX>> outsourceEntry : outSourceTypeRowMap.entrySet()) {
						if (i == 0) {
							splitRows = outsourceEntry.getValue();
							break;
						}
					}
				}
			} else {
				// Non-outsourced deduction spreads over every row of the sub-element, whatever its
				// outsource type.
				for (Entry<String, List<RowX>> outsourceEntry : outSourceTypeRowMap.entrySet()) {
					splitRows.addAll(outsourceEntry.getValue());
				}
			}
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append("Has elementCalcRows:").append(subelementId).append("\n");
			}
			sideProductAlloc(splitRows, sideRows, isOnlySideFactned, entry.getValue(), costobjectId, resultVo,
					isCostobjectDebug, debugMsg);
		}
		return sideRows;
	}

	// 产品成本分摊明细
	private void sideProductAlloc(List<RowX> splitRows, List<RowX> sideRows, boolean isOnlySideFactned,
			BigDecimal fixAmt, Long costobjectId, AcaResultFinalResultVO resultVo, boolean isCostobjectDebug,
			StringBuilder debugMsg) {
		// A single row takes the whole deduction, with quantity in proportion. For example, amount
		// 1000, quantity 50 and a deduction of 100 give a by-product quantity of 5, leaving the
		// row at 900 and 45.
		if (splitRows.size() == 1) {
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append("Only one Row").append("\n");
			}
			RowX mainRow = splitRows.get(0);
			Integer subMatUnitPrecision = mainRow.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
			if (subMatUnitPrecision == null) {
				subMatUnitPrecision = 0;
			}
			BigDecimal calcFinAmt = getProductRowFinAmt(mainRow, isOnlySideFactned);
			BigDecimal calcFinQty = getProductRowFinQty(mainRow, isOnlySideFactned);
			BigDecimal sideFinQty = BigDecimal.ZERO;
			// The quantity stays zero when the row's amount or quantity is zero, so division by
			// zero cannot occur.
			if (calcFinQty.compareTo(BigDecimal.ZERO) != 0 && calcFinAmt.compareTo(BigDecimal.ZERO) != 0) {
				sideFinQty = fixAmt.divide(calcFinAmt, 10, RoundingMode.HALF_UP).multiply(calcFinQty)
						.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
			}
			// The row is reduced in place on the mode's fields, and the copied by-product row gets
			// the deducted values in finAmt/finQty.
			mainRow.set(getSideAffectAmtIndex(isOnlySideFactned), calcFinAmt.subtract(fixAmt));
			mainRow.set(getSideAffectQtyIndex(isOnlySideFactned), calcFinQty.subtract(sideFinQty));

			RowX newRow = getProductRow(mainRow, costobjectId, resultVo, true, false);
			newRow.set(sourceRowMeta.getFieldIndex("finAmt"), fixAmt);
			newRow.set(sourceRowMeta.getFieldIndex("finQty"), sideFinQty);
			sideRows.add(newRow);
		} else {
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append(splitRows.size()).append(" Rows").append("\n");
			}
			// Several rows share the deduction by amount. A deduction of 100 over rows of 200 and
			// 100 gives 66.67 and 33.33.
			BigDecimal totalFinAmt = BigDecimal.ZERO;
			BigDecimal maxAbsFinAmt = BigDecimal.ZERO;
			for (RowX srow : splitRows) {
				BigDecimal calcFinAmt = getProductRowFinAmt(srow, isOnlySideFactned);
				totalFinAmt = totalFinAmt.add(calcFinAmt);
				if (calcFinAmt.abs().compareTo(maxAbsFinAmt) > 0) {
					maxAbsFinAmt = calcFinAmt.abs();
				}
			}
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append("totalFinAmt=").append(totalFinAmt.toPlainString()).append("maxAbsFinAmt=")
						.append(maxAbsFinAmt.toPlainString()).append("fixAmt=").append(fixAmt.toPlainString())
						.append("\n");
			}
			// When amounts cancel to zero the largest absolute amount is used as the divisor. If
			// every amount is zero, the rows get equal shares.
			if (totalFinAmt.compareTo(BigDecimal.ZERO) == 0) {
				totalFinAmt = maxAbsFinAmt;
			}
			BigDecimal remainAmt = fixAmt;
			RowX maxMainRow = null;
			RowX maxSideRow = null;
			for (RowX srow : splitRows) {
				BigDecimal calcFinAmt = getProductRowFinAmt(srow, isOnlySideFactned);
				BigDecimal radio = BigDecimal.ZERO;
				if (totalFinAmt.compareTo(BigDecimal.ZERO) != 0) {
					radio = calcFinAmt.divide(totalFinAmt, 10, RoundingMode.HALF_UP);
				} else {
					radio = BigDecimal.ONE.divide(new BigDecimal(splitRows.size()), 10, RoundingMode.HALF_UP);
				}
				BigDecimal allocValue = radio.multiply(fixAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
				remainAmt = remainAmt.subtract(allocValue);
				Integer subMatUnitPrecision = srow.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
				if (subMatUnitPrecision == null) {
					subMatUnitPrecision = 0;
				}
				BigDecimal calcFinQty = getProductRowFinQty(srow, isOnlySideFactned);
				// The quantity share uses the row's original quantity, not the current one. The
				// result is then subtracted from the current quantity.
				BigDecimal calcTempFinQty = getProductRowTempFinQty(srow,isOnlySideFactned);
				BigDecimal sideFinQty = BigDecimal.ZERO;
				// Any zero among quantity, original quantity or amount leaves the by-product
				// quantity at zero.
				if (calcFinQty.compareTo(BigDecimal.ZERO) != 0 && calcTempFinQty.compareTo(BigDecimal.ZERO) != 0
						&& calcFinAmt.compareTo(BigDecimal.ZERO) != 0) {
					sideFinQty = allocValue.divide(calcFinAmt, 10, RoundingMode.HALF_UP).multiply(calcTempFinQty)
							.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
				}
				srow.set(getSideAffectAmtIndex(isOnlySideFactned), calcFinAmt.subtract(allocValue));
				srow.set(getSideAffectQtyIndex(isOnlySideFactned), calcFinQty.subtract(sideFinQty));

				RowX newRow = getProductRow(srow, costobjectId, resultVo, true, false);
				newRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocValue);
				newRow.set(sourceRowMeta.getFieldIndex("finQty"), sideFinQty);
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append("finAmt=").append(allocValue == null ? "0" : allocValue.toPlainString())
							.append("finQty=").append(sideFinQty == null ? "0" : sideFinQty.toPlainString())
							.append("\n");
				}
				sideRows.add(newRow);
				// Tracks the by-product row with the largest share and its source row. A strict
				// comparison keeps the earlier row on ties.
				if (maxSideRow == null || maxSideRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt"))
						.compareTo(allocValue) < 0) {
					maxSideRow = newRow;
					maxMainRow = srow;
				}
			}
			// Example: 10 over three rows of 100 gives 3.33 each and a remainder of 0.01. The
			// first by-product row becomes 3.34 and its source row is reduced by a further 0.01.
			if (remainAmt.compareTo(BigDecimal.ZERO) != 0) {
				// 修改主产品成本
				if (maxMainRow != null) {
					int amtIndex = getSideAffectAmtIndex(isOnlySideFactned);
					maxMainRow.set(amtIndex, maxMainRow.getBigDecimal(amtIndex).subtract(remainAmt));
				}
				// 修改副产品成本
				if (maxSideRow != null) {
					maxSideRow.set(sourceRowMeta.getFieldIndex("finAmt"), maxSideRow
							.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).add(remainAmt));
				}
			}
		}
	}

	/**
	 * These index and value helpers route side deductions to the in fields when only type B
	 * products were stocked in, and to the completed fields otherwise. Null values are read as
	 * zero.
	 */
	private int getSideAffectAmtIndex(boolean isOnlySideFactned) {
		if (isOnlySideFactned) {
			return sourceRowMeta.getFieldIndex("inAmt");
		}
		return sourceRowMeta.getFieldIndex("finAmt");
	}

	private int getSideAffectQtyIndex(boolean isOnlySideFactned) {
		if (isOnlySideFactned) {
			return sourceRowMeta.getFieldIndex("inQty");
		}
		return sourceRowMeta.getFieldIndex("finQty");
	}

	private BigDecimal getProductRowFinQty(RowX row, boolean isOnlySideFactned) {
		if (isOnlySideFactned) {
			return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("inQty")));
		}
		return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")));
	}
	
	/**
	 * In input mode the original quantity is start quantity plus start adjustment plus qty.
	 * Otherwise it is the finTempQty saved at the start of reduce.
	 */
	private BigDecimal getProductRowTempFinQty(RowX row, boolean isOnlySideFactned) {
		if (isOnlySideFactned) {
			BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartQty")));
			BigDecimal startadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjqty")));
			BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
			return pdStartAmt.add(startadjamt).add(amount);
		}
		return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finTempQty")));
	}

	private BigDecimal getProductRowFinAmt(RowX row, boolean isOnlySideFactned) {
		if (isOnlySideFactned) {
			return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")));
		}
		return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
	}

	/**
	 * 副产品在成本中心的成本标准定额 SUM（单位成本 * 入库数量）
	 * @param resultVo
	 * @return	Map<Long, BigDecimal>
	 */
	private Map<Long, BigDecimal> getSideSubElementCostMap(AcaResultFinalResultVO resultVo) {

		// Each sub-element cost is price × cost-center quantity, rounded and summed over cost
		// centers. For example, price 2.5 with quantities 4 and 6 gives 10 + 15 = 25.
		Map<Long, BigDecimal> sideSubElementCostMap = Maps.newHashMapWithExpectedSize(8);

		// The lookup key is built from the result's material id, version and auxiliary id, with
		// manufacturing org "0" for each cost center.
		for (Entry<Long, BigDecimal> csEntry : resultVo.getCostcenterFinQtyMap().entrySet()) {
			String matKey = String.format("%s@%s@%s", resultVo.getMatId(), resultVo.getMatVerId(),
					resultVo.getMatAuxId());
			String manuOrg = "0";
			Long costcenterId = csEntry.getKey();
			List<ProextraPriceVo> sidePriceDyo = ActCalcFunctionHelper.getsidePriceDyo(args, args.getCurrCropOrgId(),
					args.getCurrCropCostActId(), proextraPriceMap, matKey, String.valueOf(costcenterId), manuOrg,
					resultVo.getKeycol());

			// A missing price records an error and returns the costs gathered so far. Cost centers
			// not yet visited are not priced.
			if (sidePriceDyo == null) { // 没找到
				// The material id is the part of matKey before the first "@", used only to name
				// the material in the message.
				Long materialId = Long.valueOf(matKey.substring(0, matKey.indexOf("@")));
				DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costcenterId,
						"bos_costcenter", "id,name");
				DynamicObject materialDyo = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material",
						"name");
				String errMsg = String.format(ResManager.loadKDString("主联副分配扣减副产品失败，成本中心“%1$s”物料“%2$s”未获取到对应的物料定额成本价目表数据。",
						"ActCalcJoinSideAllocFunction_3", "macc-aca-algox", new Object[0]
				),
					costCenterDyo == null ? " " : costCenterDyo.getString("name"),
					materialDyo == null ? " " : materialDyo.getString("name"));
					ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
					costCenterDyo != null ? costCenterDyo.getLong("id") : 0l, errMsg);
				return sideSubElementCostMap;
			}

			for (ProextraPriceVo tmpEntry : sidePriceDyo) {
				BigDecimal sidePrice = BigDecimalUtil.getOrZero(tmpEntry.getPrice());
				Long subElementId = tmpEntry.getSubelement();
				Long elementId = tmpEntry.getElement();
				String subElementType = tmpEntry.getSubelementType();
				subElementTypeMap.put(subElementId,subElementType);
				subElementMap.put(subElementId, elementId);
				// Prices are multiplied by the quantity and rounded per cost center before being
				// added to the running total for the sub-element.
				BigDecimal cost = sidePrice.multiply(csEntry.getValue()).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
				if (sideSubElementCostMap.containsKey(subElementId)) {
					cost = cost.add(sideSubElementCostMap.get(subElementId));
				}
				sideSubElementCostMap.put(subElementId, cost);
			}
		}

		return sideSubElementCostMap;
	}

	/**
	 * 结果返回实体
	 *
	 * @param baseRow
	 * @param costobjectId
	 * @param resultVo
	 * @return RowX
	 */
	private RowX getProductRow(RowX baseRow, Long costobjectId, AcaResultFinalResultVO resultVo,
			boolean isSetProduct, boolean isSetDetail) {

		// Copies the template row. isSetProduct replaces cost object, product type and material
		// fields from the result. isSetDetail clears the sub-material, outsource and key fields
		// and sets isMfg to 1. finTempQty and other fields keep the template's values.
		RowX newRow = baseRow.copy();
		if (isSetProduct) {
			newRow.set(sourceRowMeta.getFieldIndex("costObjectId"), costobjectId);
			newRow.set(sourceRowMeta.getFieldIndex("productType"), resultVo.getProductType());
			newRow.set(sourceRowMeta.getFieldIndex("matId"), resultVo.getMatId());
			newRow.set(sourceRowMeta.getFieldIndex("matVerId"), resultVo.getMatVerId());
			newRow.set(sourceRowMeta.getFieldIndex("matAuxId"), resultVo.getMatAuxId());
		}
		if (isSetDetail) {
			newRow.set(sourceRowMeta.getFieldIndex("subMatId"), 0l);
			newRow.set(sourceRowMeta.getFieldIndex("subMatVerId"), 0l);
			newRow.set(sourceRowMeta.getFieldIndex("subMatAuxId"), 0l);
			newRow.set(sourceRowMeta.getFieldIndex("isMfg"),1);
			newRow.set(sourceRowMeta.getFieldIndex("outsourcetype"), "");
			newRow.set(sourceRowMeta.getFieldIndex("calckeycol"), 0l);
		}
		// Every quantity and amount field is zeroed, so callers set only the allocated values and
		// nothing is counted twice.
		newRow.set(sourceRowMeta.getFieldIndex("qty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("amount"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("inQty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("inAmt"), BigDecimal.ZERO);

		newRow.set(sourceRowMeta.getFieldIndex("pdStartQty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("pdStartAmt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("pdSumQty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("pdSumAmt"), BigDecimal.ZERO);

		newRow.set(sourceRowMeta.getFieldIndex("sumComQty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("sumComAmt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("yearSumInputQty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("yearSumInputAmt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("yearSumFinishQty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("yearSumFinishAmt"), BigDecimal.ZERO);

		newRow.set(sourceRowMeta.getFieldIndex("startadjqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("startadjamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("endadjqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("endadjamt"), BigDecimal.ZERO);

		newRow.set(sourceRowMeta.getFieldIndex("calcAmt"), BigDecimal.ZERO);
		return newRow;
	}


}
