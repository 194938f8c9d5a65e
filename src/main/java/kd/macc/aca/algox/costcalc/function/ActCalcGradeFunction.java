/*
 * Re-splits the pooled cost of one group of rows among them, in proportion to each row's finished
 * quantity times a weight configured for its grade category. The first row's material id picks a
 * grouping field through matGroFieMap. srcFieldMap turns that field into the row field that holds
 * each row's category id, and matCateMap supplies a weight per company, material and category. A
 * first pass checks every row and sums cost and weighted quantity; a second pass writes the new
 * costs and moves any rounding remainder onto the largest row. Every row is emitted, changed or
 * not.
 */
package kd.macc.aca.algox.costcalc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;

public class ActCalcGradeFunction extends GroupReduceFunction{

	private static final Log logger = LogFactory.getLog(ActCalcGradeFunction.class);
	
	private ActCostCalcArgsVo args;
	
	/**
	 * Maps a material id to the name of its grouping field; a material missing here leaves the
	 * group's costs unchanged.
	 */
	Map<Long, String> matGroFieMap;
	
	/**
	 * Maps a key built as companyId@materialId@categoryId (e.g. "1@2@3") to a grade weight; a
	 * missing key for any row cancels the split.
	 */
	Map<String, BigDecimal> matCateMap;
	
	/**
	 * Maps a grouping field name to the name of the row field that carries the category id.
	 */
	Map<String, String> srcFieldMap;

	public ActCalcGradeFunction(ActCostCalcArgsVo args, Map<Long, String> matGroFieMap,
			Map<String, BigDecimal> matCateMap, Map<String, String> srcFieldMap){
		this.args = args;
		this.matGroFieMap = matGroFieMap;
		this.matCateMap = matCateMap;
		this.srcFieldMap = srcFieldMap;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> rowXList = AcaDataSetXLogUtil.getListFromIterable(iterable);
		StringBuilder debugMsg = null;
		boolean isCostobjectDebug = false;
		// Debug tracing applies only when the rows carry a costObjectId field, and the first row's
		// value decides it for the whole group.
		if(sourceRowMeta.getFieldIndex("costObjectId", false)>=0) {
			Long costObjectId = rowXList.get(0).getLong(sourceRowMeta.getFieldIndex("costObjectId"));
			isCostobjectDebug = ActCalcFunctionHelper.isCostobjectDebug(args, costObjectId);
			if(isCostobjectDebug) {
				debugMsg = new StringBuilder();
				debugMsg.append(ResManager.loadKDString("等级品计算：\n", "ActCalcGradeFunction_8", "macc-aca-algox",new Object[0]));
			}
		}
		// A group of one row keeps its cost as is, since there is nothing to split.
		if(rowXList.size()>1) {
			logger.info("等级品计算开始");
			Set<Long> groupType = new HashSet<>(16);
			BigDecimal totalAmt = BigDecimal.ZERO;
			BigDecimal denominatorAmt = BigDecimal.ZERO;
			BigDecimal maxDenominatorAmt = BigDecimal.ZERO;
			boolean isCalc = true;
			//查找配置的分类字段 对应源单的对应字段 检查源单是否分组
			Long matId = rowXList.get(0).getLong(sourceRowMeta.getFieldIndex("matId"));
			// The first row's material is used in every row's weight key, so the rows of one group
			// are expected to share it.
			String groupField = matGroFieMap.get(matId);
			if(groupField==null) {
				isCalc = false;
				if(isCostobjectDebug) {
					if(debugMsg!=null) {
						debugMsg.append("The grouping field corresponding to the product is not found: ").append(matId).append("\n");
					}
				}
				LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger, String.format(ResManager.loadKDString("未根据当前产品==>{}找到对应的分组字段 %s", "ActCalcGradeFunction_0", "macc-aca-algox",new Object[0]), matId));
			}else if(srcFieldMap.get(groupField)==null) {
				isCalc = false;
				if(isCostobjectDebug) {
					if(debugMsg!=null) {
						debugMsg.append("The source field corresponding to the grouping field is not found:").append(groupField).append("\n");
					}
				}
				LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger, String.format(ResManager.loadKDString("当前产品==>{}未找到对应分组字段的源单字段 %s", "ActCalcGradeFunction_9", "macc-aca-algox",new Object[0]), matId));
			}
			if(isCalc) {
				Long croporgId;
				String srcField;
				Long srcGroupType;
				String weightKey;
				BigDecimal weight;
				// The first pass stops at the first row with a missing or non-positive category id
				// or a missing weight, and leaves isCalc false.
				for(RowX rowX : rowXList) {
					croporgId = rowX.getLong(this.getSourceRowMeta().getFieldIndex("croporgId"));
					srcField = srcFieldMap.get(groupField);
					srcGroupType = rowX.getLong(sourceRowMeta.getFieldIndex(srcField));
					if(srcGroupType==null || srcGroupType<=0) {
						isCalc = false;
						break;
					}
					groupType.add(srcGroupType);
					// A null cost counts as zero; totalAmt is the pool that the second pass hands
					// out again.
					totalAmt = totalAmt.add(BigDecimalUtil.getOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("cost"))));
					weightKey = croporgId+"@"+matId+"@"+srcGroupType;
					weight = matCateMap.get(weightKey);
					if (weight != null) {
						// Weighted quantity is finished quantity times weight, e.g. 10 × 1.5 =
						// 15.0000000000; signs are kept, so negative quantities offset positive
						// ones.
						BigDecimal linWeight = BigDecimalUtil.getOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty"))).multiply(weight).setScale(10, RoundingMode.HALF_UP);
						denominatorAmt = denominatorAmt.add(linWeight);
						// The largest absolute weighted quantity is kept as a fallback divisor.
						if(maxDenominatorAmt.compareTo(linWeight.abs())<0) {
							maxDenominatorAmt = linWeight.abs();
						}
					} else {
						if(isCostobjectDebug) {
							if(debugMsg!=null) {
								debugMsg.append("Not Find Weight Value:").append(weightKey).append("\n");
							}
						}
						LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger, String.format(ResManager.loadKDString("未根据当前产品==>%1$s配置的分组类型获取到对应的权重信息==>%2$s", "ActCalcGradeFunction_6", "macc-aca-algox", new Object[0]), matId ,weight));
						isCalc = false;
						break;
					}
				}
				if(isCostobjectDebug) {
					if(debugMsg!=null) {
						debugMsg.append("Total Weight：").append(denominatorAmt).append("，Max Weight：").append(maxDenominatorAmt).append("\n");
					}
				}
				if(denominatorAmt.compareTo(BigDecimal.ZERO) == 0) {
					if(isCostobjectDebug) {
						if(debugMsg!=null) {
							debugMsg.append("Total weight is zero:").append(denominatorAmt).append("\n");
						}
					}
					LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger, String.format(ResManager.loadKDString("当前产品==>%s退库入库相等", "ActCalcGradeFunction_2", "macc-aca-algox", new Object[0]), matId));
					// When positive and negative weighted quantities cancel (e.g. +15 and -15),
					// the sum cannot be the divisor, so the largest absolute one (15) is used
					// instead. If that is also zero, every row had a zero weighted quantity and
					// the split is skipped.
					denominatorAmt = maxDenominatorAmt;
					if(denominatorAmt.compareTo(BigDecimal.ZERO) == 0) {
						isCalc = false;
						if(isCostobjectDebug) {
							if(debugMsg!=null) {
								debugMsg.append("Max weight is zero:").append(maxDenominatorAmt).append("\n");
							}
						}
						LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger, 
								String.format(ResManager.loadKDString("等级品成本计算分母为0，退出当前计算，当前产品%s", "ActCalcGradeFunction_3", "macc-aca-algox", new Object[0]), matId));
					}
				}
			}
			// With only one distinct category there is no grade split, so the costs are left as
			// they were.
			if(groupType.size()==1) {
				if(isCostobjectDebug) {
					if(debugMsg!=null) {
						debugMsg.append("Only on Group Type:").append(matId).append(",grouptype:").append(groupType).append("\n");
					}
				}
				LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger, 
						String.format(ResManager.loadKDString("等级品成本计算分组类型一致，当前产品%s", "ActCalcGradeFunction_5", "macc-aca-algox", new Object[0]), matId));
				isCalc = false;
			}
			// The second pass runs only when the first pass found a category and a weight for
			// every row and a non-zero divisor, so weight and denominatorAmt are never null or
			// zero here.
			if(isCalc) {
				RowX maxRow = null;
				BigDecimal amtDiff = totalAmt;
				Long croporgId;
				String srcField;
				Long srcGroupType;
				String weightKey;
				BigDecimal ratio;
				BigDecimal amount;
				BigDecimal weight;
				for(RowX rowX : rowXList) {
					croporgId = rowX.getLong(this.getSourceRowMeta().getFieldIndex("croporgId"));
					srcField = srcFieldMap.get(groupField);
					srcGroupType = rowX.getLong(sourceRowMeta.getFieldIndex(srcField));
					rowX.set(sourceRowMeta.getFieldIndex("groupfield"), groupField);
					rowX.set(sourceRowMeta.getFieldIndex("groupcategoryid"), srcGroupType);
					weightKey = croporgId+"@"+matId+"@"+srcGroupType;
					weight = matCateMap.get(weightKey);
					// This is the row's share of the pool. For example, weighted quantities of 10
					// and 10 with a divisor of 20 give a ratio of 0.5 each, and a pool of 100
					// becomes 50 and 50.
					ratio = BigDecimalUtil.getOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty"))).multiply(weight).divide(denominatorAmt, 10, RoundingMode.HALF_UP);
					// Each amount is rounded to the configured amount scale, so the rounded parts
					// may not add up to totalAmt; amtDiff tracks what is left over.
					amount = ratio.multiply(totalAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
					if(isCostobjectDebug) {
						if(debugMsg!=null) {
							debugMsg.append("ratio:").append(ratio).append(",amount:").append(amount).append("\n");
						}
					}
					amtDiff = amtDiff.subtract(amount);
					rowX.set(sourceRowMeta.getFieldIndex("cost"), amount);
					// maxRow ends as the first row holding the highest new cost; on a tie the
					// earlier row is kept.
					if(maxRow==null || maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost")).compareTo(amount)<0) {
						maxRow = rowX;
					}
				}
				//处理尾差
				if(maxRow!=null && amtDiff.compareTo(BigDecimal.ZERO)!=0) {
					// Three equal shares of 100 at scale 2 give 33.33 each and leave 0.01, which
					// is added to the first 33.33 row so that the group still totals 100.
					maxRow.set(sourceRowMeta.getFieldIndex("cost"), maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost")).add(amtDiff));
				}
			}
		}
		// The collected debug text goes to the message handler once per group, and only for traced
		// cost objects.
		if(isCostobjectDebug && args.getMsgHander()!=null) {
            if(debugMsg!=null) {
            	args.getMsgHander().dealInfoMsg(debugMsg.toString());
            }
		}
		// All rows are emitted, whether or not their cost was reassigned.
		for(RowX rowx : rowXList) {
			collector.collect(rowx);
		}
	}

	/**
	 * The output keeps the input layout, so the groupfield, groupcategoryid and cost columns must
	 * already exist in the source rows.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

}
