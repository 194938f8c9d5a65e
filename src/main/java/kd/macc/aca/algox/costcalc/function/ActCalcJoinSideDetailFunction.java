/*
 * Reduces one group of detail rows and either passes them on or splits each detail across the
 * group's cost objects in proportion to their cost. reduce first rounds finAmt to amtScale. It
 * then picks a branch from the first row: copy cost into finAmt, keep the rows with their quantity
 * rounded, or hand the group to conversionDetail. conversionDetail takes the distinct materials of
 * the first cost object from getAllocRowxs and the share ratios from getCostobjectAllocRadio, then
 * writes one copy per material per cost-object key. Every output row keeps the input row layout.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.login.utils.StringUtils;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * 将明细按成本对象本期费用比例进行分摊
 */
public class ActCalcJoinSideDetailFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	/**
	 * Number of decimal places for every amount this function writes, always rounded HALF_UP.
	 */
	private int amtScale ;
	
	public ActCalcJoinSideDetailFunction(int amtScale) {
		this.amtScale = amtScale;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		// Rows are changed in place and emitted with the same layout they arrived in.
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iter, Collector cols) {
		List<RowX> rowXList = AcaDataSetXLogUtil.getListFromIterable(iter);
		int finQtyIndex = sourceRowMeta.getFieldIndex("finQty");
		int finAmtIndex = sourceRowMeta.getFieldIndex("finAmt");
		
		// Only the first row's subElementType is read, so every row in the group goes down the
		// same branch.
		String subElementType = rowXList.get(0).getString(sourceRowMeta.getFieldIndex("subElementType"));
		
		// Rounding happens before any branch, so the split below starts from the rounded amount;
		// for example, 1.005 at scale 2 becomes 1.01.
		for(RowX rowx : rowXList){
			//金额精度
			if(rowx.getBigDecimal(finAmtIndex) != null){
				rowx.set(finAmtIndex, rowx.getBigDecimal(finAmtIndex).setScale(amtScale, RoundingMode.HALF_UP));
			}
		}
		// For any subElementType other than "001" or "002", quantity is dropped and finAmt is
		// replaced by the row's cost value.
		if(!"001".equals(subElementType) && !"002".equals(subElementType)){
			//不是物料和产品明细，产品数量剔除
			for(RowX rowx :rowXList){
				rowx.set(finQtyIndex, BigDecimal.ZERO);
				rowx.set(finAmtIndex, rowx.getBigDecimal(sourceRowMeta.getFieldIndex("cost")));
				cols.collect(rowx);
			}
		}else{
			// Only the first row's finAmt is tested; when it is null, the whole group takes the
			// cost value as its amount.
			if(rowXList.get(0).getBigDecimal(finAmtIndex) == null){
				//产品明细物料明细,金额为空,数量清零,金额取对应科目本期费用
				for(RowX rowx :rowXList){
					rowx.set(finQtyIndex, BigDecimal.ZERO);
					rowx.set(finAmtIndex, rowx.getBigDecimal(sourceRowMeta.getFieldIndex("cost")));
					cols.collect(rowx);
				}
				return;
			}
			//获取成本对象本期费用分摊系数
			Map<String,BigDecimal> costObjectStCostMap = Maps.newHashMapWithExpectedSize(16);
			Map<Long,BigDecimal> stProQtyMap = Maps.newHashMapWithExpectedSize(16);
			for(RowX rowx : rowXList){
				Long costobjectId = rowx.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
				Long srcEntryId = rowx.getLong(sourceRowMeta.getFieldIndex("srcEntryId"));
				String productType = rowx.getString(sourceRowMeta.getFieldIndex("productType"));
				Long srcBillId = rowx.getLong(sourceRowMeta.getFieldIndex("srcBillId"));
				String groupField = rowx.getString(sourceRowMeta.getFieldIndex("groupfield"));
				Long groupCategoryId = rowx.getLong(sourceRowMeta.getFieldIndex("groupcategoryid"));
				// Six-part key joined by '@', with an empty groupfield written as " " and a null
				// groupcategoryid as 0, so that conversionDetail can split it back and parse every
				// part; no part may contain '@'.
				String key = String.format("%s@%s@%s@%s@%s@%s", srcBillId,srcEntryId,costobjectId,productType,
						StringUtils.isEmpty(groupField) ? " " : groupField,
								groupCategoryId == null ? 0 : groupCategoryId);
				// The first row for a key supplies its cost, and later rows with the same key add
				// nothing; proFinQty is stored by srcEntryId alone.
				if(!costObjectStCostMap.containsKey(key)){
					costObjectStCostMap.put(key, rowx.getBigDecimal(sourceRowMeta.getFieldIndex("cost")));
					stProQtyMap.put(srcEntryId, rowx.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")));
				}
			}
			// With a single key there is nothing to split, so each row only has its quantity
			// rounded to subMatUnitPrecision (0 when null).
			if(costObjectStCostMap.size() == 1){
				for(RowX rowx : rowXList){
					Integer subMatUnitPrecision = rowx.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
					if(subMatUnitPrecision == null){
						subMatUnitPrecision = 0;
					}
					rowx.set(finQtyIndex,BigDecimalUtil.getOrZero(rowx.getBigDecimal(finQtyIndex)).setScale(
										subMatUnitPrecision, RoundingMode.HALF_UP));//数量按照子项物料计量单位精度进行处理
					cols.collect(rowx);
				}
			}else{
				//进行分摊
				conversionDetail(rowXList,costObjectStCostMap,stProQtyMap,cols);
			}
		}
	}
	
	/**
	 * 进行分摊
	 * @param rowXList
	 * @param costObjectCostMap
	 * @param stProQtyMap
	 * @param cols
	 */
	private void conversionDetail(List<RowX> rowXList,Map<String,BigDecimal> costObjectCostMap,Map<Long,BigDecimal> stProQtyMap,Collector cols){
		int finQtyIndex = sourceRowMeta.getFieldIndex("finQty");
		int finAmtIndex = sourceRowMeta.getFieldIndex("finAmt");
		
		List<RowX> allocRowXs = getAllocRowxs(rowXList);
		Map<String,BigDecimal> costobjectAllocRadioMap = getCostobjectAllocRadio(costObjectCostMap);//去重后分摊系数
		List<RowX> colloctorRowx = Lists.newArrayList();
		for(RowX rowx : allocRowXs){
			RowX maxRow = null;
			// qtyDiff and amtDiff start at the detail's full value and lose each rounded share,
			// leaving the rounding remainder. For example, 10.00 split by three ratios of
			// 0.3333333333 gives 3.33 each and a remainder of 0.01.
			BigDecimal qtyDiff = BigDecimalUtil.getOrZero(rowx.getBigDecimal(finQtyIndex));
			BigDecimal amtDiff = BigDecimalUtil.getOrZero(rowx.getBigDecimal(finAmtIndex));
			Integer subMatUnitPrecision = rowx.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
			if(subMatUnitPrecision == null){
				subMatUnitPrecision = 0;
			}
			for(Map.Entry<String,BigDecimal> entry :costobjectAllocRadioMap.entrySet()){
				RowX targetRow = rowx.copy();
				BigDecimal qty = BigDecimalUtil.getOrZero(targetRow.getBigDecimal(finQtyIndex));
				BigDecimal amt = BigDecimalUtil.getOrZero(targetRow.getBigDecimal(finAmtIndex));
				amt = amt.multiply(entry.getValue()).setScale(amtScale, RoundingMode.HALF_UP);
				qty = qty.multiply(entry.getValue()).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
				qtyDiff = qtyDiff.subtract(qty);
				amtDiff = amtDiff.subtract(amt);
				// maxRow tracks the copy with the largest amount, and an earlier copy wins a tie;
				// its finAmt is already the rounded share because it is set just below before the
				// next pass.
				if(maxRow == null){
					maxRow = targetRow;
				}else{
					if(maxRow.getBigDecimal(finAmtIndex).compareTo(amt) < 0){
						maxRow = targetRow;
					}
				}
				targetRow.set(finQtyIndex, qty);
				targetRow.set(finAmtIndex, amt);
				// The key is split to stamp the target cost object's bill, entry, product type and
				// group fields onto the copy.
				String[] keys = entry.getKey().split("@");
				targetRow.set(sourceRowMeta.getFieldIndex("srcBillId"), Long.valueOf(keys[0]));//单据
				targetRow.set(sourceRowMeta.getFieldIndex("srcEntryId"), Long.valueOf(keys[1]));//分录
				targetRow.set(sourceRowMeta.getFieldIndex("costObjectId"), Long.valueOf(keys[2]));//成本对象
				targetRow.set(sourceRowMeta.getFieldIndex("productType"), keys[3]);
				targetRow.set(sourceRowMeta.getFieldIndex("groupfield"), keys[4]);
				targetRow.set(sourceRowMeta.getFieldIndex("groupcategoryid"), Long.parseLong(keys[5]));
				// proFinQty is looked up by entry id and is null when that entry was never
				// recorded.
				targetRow.set(sourceRowMeta.getFieldIndex("proFinQty"), stProQtyMap.get(Long.valueOf(keys[1])));
				colloctorRowx.add(targetRow);
			}
			// The remainder goes to the largest share so the copies add up to the source; in the
			// example above, one copy becomes 3.34.
			if(qtyDiff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null){
				maxRow.set(finQtyIndex, maxRow.getBigDecimal(finQtyIndex).add(qtyDiff));
			}
			if(amtDiff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null){
				maxRow.set(finAmtIndex, maxRow.getBigDecimal(finAmtIndex).add(amtDiff));
			}
		}
		// Rows are emitted only after all remainders are applied, so no copy leaves before its
		// final adjustment.
		for(RowX rowx : colloctorRowx){
			cols.collect(rowx);
		}
	}
	
	
	/**
	 * 获取去重后的分摊明细行（首个成本对象下按物料+版本+辅助属性去重）
	 * @param rowXList
	 * @return
	 */
	private List<RowX> getAllocRowxs(List<RowX> rowXList){
		// Uses the cost object of the first row as a template: it keeps only that object's rows,
		// one per subMatId/subMatVerId/subMatAuxId, first occurrence first. Rows of other cost
		// objects are not kept, because conversionDetail rebuilds their details from these rows.
		Long calcCostobjectId = null;
		Set<String> matIds = Sets.newHashSetWithExpectedSize(16);
		List<RowX> allocRowXs = Lists.newArrayList();
		for(RowX rowx : rowXList){
			Long costobjectId =  rowx.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
			if(calcCostobjectId == null){
				calcCostobjectId = costobjectId;
			}
			String key = String.format("%s@%s@%s",rowx.getLong(sourceRowMeta.getFieldIndex("subMatId")),
					rowx.getLong(sourceRowMeta.getFieldIndex("subMatVerId"))
					,rowx.getLong(sourceRowMeta.getFieldIndex("subMatAuxId")) );
			if(costobjectId.equals(calcCostobjectId)){
				if(matIds.add(key)){
					allocRowXs.add(rowx);
				}
			}
		}
		return allocRowXs;
	}
	
	/**
	 * 获取成本对象分摊系数
	 * @param costObjectCostMap
	 * @return
	 */
	private Map<String,BigDecimal> getCostobjectAllocRadio(Map<String,BigDecimal> costObjectCostMap){
		// Each ratio is cost divided by the total cost, to 10 places, so costs 30 and 70 give 0.3
		// and 0.7. When the total is zero, the largest absolute cost is the divisor, so 50 and -50
		// give 1 and -1. If every cost is zero, every ratio is zero.
		Map<String,BigDecimal> costobjectAllocRadioMap = Maps.newHashMapWithExpectedSize(16);
		BigDecimal totalAmt = BigDecimal.ZERO;
		BigDecimal maxValue = null;
		for(Map.Entry<String,BigDecimal> entry : costObjectCostMap.entrySet()){
			totalAmt = totalAmt.add(entry.getValue());
			if(maxValue == null || maxValue.compareTo(entry.getValue().abs()) < 0){
				maxValue = entry.getValue().abs();
			}
		}
		if(totalAmt.compareTo(BigDecimal.ZERO) == 0){
			totalAmt = maxValue;
			if(totalAmt == null || totalAmt.compareTo(BigDecimal.ZERO) == 0){
				for(Map.Entry<String,BigDecimal> entry : costObjectCostMap.entrySet()){
					costobjectAllocRadioMap.put(entry.getKey(), BigDecimal.ZERO);
				}
				return costobjectAllocRadioMap;
			}
		}
		for(Map.Entry<String,BigDecimal> entry : costObjectCostMap.entrySet()){
			costobjectAllocRadioMap.put(entry.getKey(), entry.getValue().divide(totalAmt,10, RoundingMode.HALF_UP));
		}
		return costobjectAllocRadioMap;
	}
}
