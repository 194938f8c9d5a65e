/*
 * Costs side products by price: for each input row it looks up the preset prices for the row's
 * material, version and auxiliary property, sums them per sub-element, and emits one copy of the
 * row per sub-element with cost set to price times finished quantity. Rows are handled one at a
 * time; the group only decides which rows arrive together. The output keeps the source row meta,
 * so the input must already carry the elementId, subElementId, cost and outsourcetype columns that
 * get filled. A row with no matching price list emits nothing.
 */
package kd.macc.aca.algox.costcalc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *副产品成本计算
 */
public class ActCalcSideFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 2232400386910032900L;
	private static final Log logger = LogFactory.getLog(ActCalcSideFunction.class);
	/**
	 * Calculation arguments; they supply the amount scale and are passed to the account and price
	 * lookups.
	 */
	private ActCostCalcArgsVo args;
	/**
	 * Price lists keyed by string, handed to getsidePriceDyo for each row's lookup.
	 */
	private Map<String, List<ProextraPriceVo>> proextraPriceMap;
		
	public ActCalcSideFunction(ActCostCalcArgsVo args, Map<String, List<ProextraPriceVo>> proextraPriceMap) {
		this.args = args;
		this.proextraPriceMap = proextraPriceMap;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return getSourceRowMeta();
	}
	
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		for (RowX row : iterable) {
			Long keycolId = row.getLong(this.getSourceRowMeta().getFieldIndex("keycol"));
			Long sideMatId = row.getLong(this.getSourceRowMeta().getFieldIndex("matId"));
			Long croporgId = row.getLong(this.getSourceRowMeta().getFieldIndex("croporgId"));
			Long cropcostaccount = row.getLong(this.getSourceRowMeta().getFieldIndex("cropcostaccount"));
			String sideMatver = row.getString(this.getSourceRowMeta().getFieldIndex("matVerId"));
			String auxptyId = row.getString(this.getSourceRowMeta().getFieldIndex("matAuxId"));
			// The lookup key joins material, version and auxiliary property with '@', e.g.
			// 101@7@0; a null part appears as the text null.
			String key = sideMatId+"@"+sideMatver+"@"+auxptyId;
			String costCenterId = row.getString(this.getSourceRowMeta().getFieldIndex("factedCostCenterId"));
			String manuorgId = row.getString(this.getSourceRowMeta().getFieldIndex("manuorgId"));
			BigDecimal qty = row.getBigDecimal(this.getSourceRowMeta().getFieldIndex("proFinQty"));
			Boolean isOutSource = row.getBoolean(this.getSourceRowMeta().getFieldIndex("isoutsource"));

			// When the row has no cost account, one is resolved from args and the organisation
			// before the price lookup.
			if (CadEmptyUtils.isEmpty(cropcostaccount)) {
				cropcostaccount = ActCalcHelper.getCropAccountId(args, croporgId);
			}
			
			List<ProextraPriceVo> sidePriceDyo = ActCalcFunctionHelper.getsidePriceDyo(args, croporgId, cropcostaccount, proextraPriceMap, key, costCenterId, manuorgId, keycolId);
			if (sidePriceDyo == null || sidePriceDyo.isEmpty()) {
				continue;
			}
			
			// Prices are collapsed per sub-element: an entry with no item element list counts
			// itself, otherwise each of its items counts; a repeated sub-element has its price
			// added into the entry stored first.
			Map<Long, ProextraPriceVo>  sidePriceMap = new HashMap<>();
			for (ProextraPriceVo tmpEntry : sidePriceDyo) {
				if (CadEmptyUtils.isEmpty(tmpEntry.getItemElementList())) {
					sidePriceMap.merge(tmpEntry.getSubelement(), tmpEntry, (existing, newValue) -> {
				        existing.setPrice(existing.getPrice().add(newValue.getPrice()));
				        return existing;
				    });
				}else {
					for (ProextraPriceVo tmpsubEntry : tmpEntry.getItemElementList()) {
						sidePriceMap.merge(tmpsubEntry.getSubelement(), tmpsubEntry, (existing, newValue) -> {
					        existing.setPrice(existing.getPrice().add(newValue.getPrice()));
					        return existing;
					    });
					}
				}
			}
			
			for (ProextraPriceVo tmpEntry : sidePriceMap.values()) {
		        BigDecimal sidePrice = BigDecimalUtil.getOrZero(tmpEntry.getPrice());
				Long elementId = tmpEntry.getElement();
				Long subElementId = tmpEntry.getSubelement();
				String subElementType = tmpEntry.getSubelementType();
				// Example: price 2.5 times quantity 4 at amount scale 2 gives 10.00; qty is used
				// as read, with no zero default.
				BigDecimal cost = sidePrice.multiply(qty).setScale(args.getAmtScale() ,RoundingMode.HALF_UP);
				RowX newRow = row.copy();
				newRow.set(getSourceRowMeta().getFieldIndex("elementId"), elementId);
				newRow.set(getSourceRowMeta().getFieldIndex("subElementId"), subElementId);
				newRow.set(getSourceRowMeta().getFieldIndex("cost"), cost);
				// Outsourced rows get D for sub-element types 001 and 002 and A for any other
				// type; a false or null flag leaves the type empty.
				if (Boolean.TRUE.equals(isOutSource)) {
					if("001".equals(subElementType) || "002".equals(subElementType)){
						newRow.set(getSourceRowMeta().getFieldIndex("outsourcetype"), "D");
					} else {
						newRow.set(getSourceRowMeta().getFieldIndex("outsourcetype"), "A");					
					}
				} else {
					newRow.set(getSourceRowMeta().getFieldIndex("outsourcetype"), "");
				}
				collector.collect(newRow);
			}
		}
	}
	
}
