/*
 * Post-processes the finished cost rows of one group so that a cost object whose finished unit
 * cost would come out negative is booked at zero finished cost. reduce buffers the rows and looks
 * up the cost object's final results in the map given to the constructor. Only if some
 * non-by-product result has a nonzero finished quantity does it call negateUnitPriceDeal. That
 * method sums the finished amount and subtracts the by-product value priced through
 * getSideFactAmt. When the sign of the remainder disagrees with the finished quantity, it records
 * an error and moves finished quantity and amount into the in columns.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;

public class ActNegaunitpriceDealFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	/**
	 * The outer key is the cost object id; reduce also needs the inner map to hold an entry under
	 * that same id before any rows are emitted.
	 */
	private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;
	private ActCostCalcArgsVo args;
	/**
	 * Price entries passed to ActCalcFunctionHelper.getsidePriceDyo when valuing by-products.
	 */
	Map<String, List<ProextraPriceVo>> proextraPriceMap = null;

	public ActNegaunitpriceDealFunction(ActCostCalcArgsVo args,
										Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
										Map<String, List<ProextraPriceVo>> proextraPriceMap) {
		this.args = args;
		this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
		this.proextraPriceMap = proextraPriceMap;
	}

	@Override
	public RowMeta getResultRowMeta() {

		// The output schema equals the input schema because rows are passed through, with only the
		// in and finished columns possibly rewritten.
		return this.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {
		// Rows are buffered so they can be summed and rewritten before they are collected.
		List<RowX> rows=Lists.newArrayList();
		for (RowX row : iter) {
			rows.add(row);
		}

		if (rows.isEmpty()) {
			return;
		}
		RowX row = rows.get(0);

		// Cost object and cost center are read from the first row only, so every row of the group
		// is treated as belonging to them.
		Long costObjectId=row.getLong(this.sourceRowMeta.getFieldIndex("costObjectId"));
		Long costCenterId=row.getLong(this.sourceRowMeta.getFieldIndex("costCenterId"));

		// When either lookup fails the method returns before the collect loop, so the group's rows
		// are left out of the output instead of being passed through.
		if (!this.calcCostobjectFinalResultMap.containsKey(costObjectId)) {
			return;
		}

		if(!this.calcCostobjectFinalResultMap.get(costObjectId).containsKey(costObjectId)){
			return;
		}

		Map<Long, AcaResultFinalResultVO> resultVos = this.calcCostobjectFinalResultMap.get(costObjectId);

		boolean hasFact=false;
		// By-products (type B) are skipped here; a group whose main and joint products all have
		// zero finished quantity is passed through unchanged.
		for (Map.Entry<Long, AcaResultFinalResultVO> entry: resultVos.entrySet()) {
			if("B".equals(entry.getValue().getProductType())){
				continue;
			}

			if(entry.getValue().getProFinQty().compareTo(BigDecimal.ZERO)!=0){
				hasFact=true;
				break;
			}
		}


		if(hasFact) {
			StringBuilder debugMsg = null;
			boolean isCostobjectDebug =  ActCalcFunctionHelper.isCostobjectDebug(args,costObjectId);
			if (isCostobjectDebug==true) {
				debugMsg = new StringBuilder();
				debugMsg.append(ResManager.loadKDString("完工负成本处理：\n", "ActNegaunitpriceDealFunction_0", "macc-aca-algox"));
			}

			negateUnitPriceDeal(rows,resultVos,costCenterId,costObjectId,isCostobjectDebug,debugMsg);
			// 计算过程中的相关信息输出
			if (this.args.getMsgHander() != null && debugMsg != null) {
				this.args.getMsgHander().dealInfoMsg(debugMsg.toString());
			}
		}
		for (RowX itRow :rows) {
			collector.collect(itRow);
		}
	}

	private void negateUnitPriceDeal(List<RowX> rows,Map<Long, AcaResultFinalResultVO>  resultVos,Long costcenterId,Long costObjectId ,boolean isCostobjectDebug,StringBuilder debugMsg){
		//完工总成本
		BigDecimal finTotalAmt = BigDecimal.ZERO;
		for (RowX itRow :rows) {
			finTotalAmt= finTotalAmt.add(BigDecimalUtil.getOrZero(itRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("finAmt"))));
		}

		// A zero total finished amount cannot give a negative unit price, so nothing is changed.
		if(finTotalAmt.compareTo(BigDecimal.ZERO)==0){
			return;
		}

		boolean isFactPositive = false;
		BigDecimal mainFact=BigDecimal.ZERO;
		BigDecimal joinFact=BigDecimal.ZERO;
		BigDecimal sideFact=BigDecimal.ZERO;
		BigDecimal sideAmt=BigDecimal.ZERO;

		for (Map.Entry<Long, AcaResultFinalResultVO> entry: resultVos.entrySet()) {
			if(BigDecimal.ZERO.compareTo(entry.getValue().getProFinQty()) ==0){
				continue;
			}
			if("C".equals(entry.getValue().getProductType())){ //主产品
				mainFact =mainFact.add(entry.getValue().getProFinQty());
			}else if("A".equals(entry.getValue().getProductType())){ //联产品
				joinFact=joinFact.add(entry.getValue().getProFinQty());
			}else if("B".equals(entry.getValue().getProductType())){ //副产品
				sideFact=sideFact.add(entry.getValue().getProFinQty());
				BigDecimal sidePrice = getSideFactAmt(entry.getValue());
				// Rounding mode 4 is BigDecimal.ROUND_HALF_UP, applied to each by-product value
				// before it is added.
				sideAmt=sideAmt.add(sidePrice.setScale(this.args.getAmtScale(),4));
			}

			// isFactPositive is set by any positive main or joint quantity, even when other such
			// quantities are negative.
			if(!("B".equals(entry.getValue().getProductType())) && entry.getValue().getProFinQty().compareTo(BigDecimal.ZERO)>0){
				isFactPositive=true;
			}
		}

		//副产品有数量且副产品金额大于完工总金额的，不处理
		if(sideFact.compareTo(BigDecimal.ZERO)!=0 && sideAmt.compareTo(finTotalAmt)>0){
			if(debugMsg!=null){
				debugMsg.append(String.format("sideFact=%s,finTotalAmt=%s",sideFact,finTotalAmt)).append("\n");
			}
			return;
		}

		//主联产品完工数量与扣除副产品后的完工金额同号（单价不为负），不处理
		BigDecimal finMainJoinTotalAmt =finTotalAmt.subtract(sideAmt);
		// With a positive quantity, a total of 100 less a by-product value of 30 gives 70 and
		// returns, while a total of -50 gives -50 and goes on; a remainder of exactly zero matches
		// neither branch, so it also goes on to be zeroed.
		if((isFactPositive==true && finMainJoinTotalAmt.compareTo(BigDecimal.ZERO)>0) || (isFactPositive==false && finMainJoinTotalAmt.compareTo(BigDecimal.ZERO)<0) ){
			return;
		}

		if(isCostobjectDebug==true && debugMsg!=null) {
			debugMsg.append(String.format("isFactPositive=%s,finTotalAmt=%s,finMainJoinTotalAmt=%s", isFactPositive, finTotalAmt, finMainJoinTotalAmt)).append("\n");
		}
		// The name is used only in the message; a missing record gives an empty name through
		// getDynName.
		DynamicObject costObjectDyo= BusinessDataServiceHelper.loadSingleFromCache(costObjectId, "cad_costobject", "name");

		String errStr = String.format(ResManager.loadKDString("成本核算对象【%1$s】完工成本存在负单价，已按零成本处理。计算出的总完工金额为【%2$s】，主产品完工数量【%3$s】。",
				"ActNegaunitpriceDealFunction_6","macc-aca-algox"),getDynName(costObjectDyo),finTotalAmt.stripTrailingZeros().toPlainString(),mainFact.stripTrailingZeros().toPlainString());

		if(sideAmt.compareTo(BigDecimal.ZERO)!=0){
			errStr = errStr + String.format(ResManager.loadKDString("副产品金额为“%s”。",
					"ActNegaunitpriceDealFunction_7","macc-aca-algox"),sideAmt.stripTrailingZeros().toPlainString());
		}

		if(joinFact.compareTo(BigDecimal.ZERO)!=0){
			errStr = errStr + String.format(ResManager.loadKDString("联产品完工数量合计【%s】。",
					"ActNegaunitpriceDealFunction_8","macc-aca-algox"),joinFact.stripTrailingZeros().toPlainString());
		}

		if(sideFact.compareTo(BigDecimal.ZERO)!=0){
			errStr = errStr + String.format(ResManager.loadKDString("副产品完工数量合计【%s】。",
					"ActNegaunitpriceDealFunction_9","macc-aca-algox"),sideFact.stripTrailingZeros().toPlainString());
		}

		// The error is recorded against the level entry and the cost center before any row is
		// changed.
		ActCalcFunctionHelper.insertCalcErrorInfo(this.args.getLevelEntryId(), costcenterId,
				errStr, "1");

		// 修改完工的金额
		for (RowX itRow :rows) {
			BigDecimal finQty = BigDecimalUtil.getOrZero(itRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("finQty")));
			BigDecimal finAmt= BigDecimalUtil.getOrZero(itRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("finAmt")));

			BigDecimal inQty = BigDecimalUtil.getOrZero(itRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("inQty")));
			BigDecimal intAmt= BigDecimalUtil.getOrZero(itRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("inAmt")));

			// Finished values are added into the in columns and then zeroed: finQty 5, finAmt -50,
			// inQty 2, inAmt 10 become inQty 7, inAmt -40, finQty 0, finAmt 0.
			itRow.set(this.sourceRowMeta.getFieldIndex("inQty"),inQty.add(finQty));
			itRow.set(this.sourceRowMeta.getFieldIndex("inAmt"),finAmt.add(intAmt).setScale(this.args.getAmtScale(),4));

			itRow.set(this.sourceRowMeta.getFieldIndex("finQty"),BigDecimal.ZERO);
			itRow.set(this.sourceRowMeta.getFieldIndex("finAmt"),BigDecimal.ZERO);

		}
	}

	/**
	 * Sums, for every cost center in the map, the matching price entries times that center's
	 * finished quantity, keyed "mat@ver@aux" with manuOrg fixed at "0". A null map or no match
	 * gives zero.
	 */
	private BigDecimal getSideFactAmt(AcaResultFinalResultVO resultVo){
		BigDecimal sideAmt =BigDecimal.ZERO;

		if(resultVo.getCostcenterFinQtyMap()==null){
			return sideAmt;
		}

		for (Map.Entry<Long,BigDecimal> csEntry: resultVo.getCostcenterFinQtyMap().entrySet()) {
			// The key is the same for every cost center; only the cost center id passed to the
			// lookup changes between iterations.
			String matKey = String.format("%s@%s@%s", resultVo.getMatId(), resultVo.getMatVerId(), resultVo.getMatAuxId());
			String manuOrg ="0";
			Long costcenterId=csEntry.getKey();


			// 副产品单价
			List<ProextraPriceVo> sidePriceDyo = ActCalcFunctionHelper.getsidePriceDyo(args, this.args.getCurrCropOrgId(),
					this.args.getCurrCropCostActId(), proextraPriceMap, matKey, String.valueOf(costcenterId), manuOrg,
					resultVo.getKeycol());

			// A cost center with no price list adds nothing.
			if (sidePriceDyo == null) {
				continue;
			}


			BigDecimal centerPrice = BigDecimal.ZERO;
			for (ProextraPriceVo vo : sidePriceDyo) {
				centerPrice = centerPrice.add(vo.getPrice());
			}
			// Prices are summed before multiplying: entries of 3 and 2 with a center quantity of 4
			// add 20.
			sideAmt = sideAmt.add(centerPrice.multiply(BigDecimalUtil.getOrZero(csEntry.getValue())));
		}

		return sideAmt;
	}

	private String getDynName(DynamicObject obj){
		if(obj==null){
			return "";
		}
		return obj.getString("name");
	}
}
