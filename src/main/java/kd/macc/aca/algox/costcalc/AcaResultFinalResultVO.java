/*
 * Holds the quantity figures for one product within a cost center or product group, and derives
 * period-end and calculable quantities from them. Callers fill the fields through setters.
 * getPdEndQty and getPdCalcQty then combine the opening quantity, its adjustment and the planned
 * and finished quantities, while getProFinQtyDealScrapQty lets scrap rows contribute no finished
 * output. Most numeric fields start at zero and pdEndCheckQty starts as null, so a freshly built
 * instance yields zero from both derived getters.
 */
package kd.macc.aca.algox.costcalc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import kd.macc.aca.algox.utils.BigDecimalUtil;

public class AcaResultFinalResultVO implements Serializable {
	/**
	 * The fixed version id keeps serialized instances readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 6179003215583803623L;
	private Long costcenterId; //成本中心
	private Long productgroupId; //产品组
	
	private Boolean outsource;//是否委外
	/**
	 * Free-form product type string; nothing in this class interprets it.
	 */
	private String productType;
	/**权重**/
	private BigDecimal weight = BigDecimal.ZERO;
	/**计划产量**/
	private BigDecimal proPlanQty = BigDecimal.ZERO;
	/**实际产量**/
	private BigDecimal proFinQty = BigDecimal.ZERO;
	/** 盘点期末数量 **/
	private BigDecimal pdEndCheckQty = null;
	/** 月初数量 **/
	private BigDecimal pdStartQty = BigDecimal.ZERO;
	/** 月初数量调整 **/
	private BigDecimal startAdjQty = BigDecimal.ZERO;
	/** 月末数量调整 **/
	private BigDecimal endAdjQty = BigDecimal.ZERO;
	/**盘点月初汇总**/
	private BigDecimal pdSumQty = BigDecimal.ZERO;
	/**完工数量 **/
	private BigDecimal sumComQty = BigDecimal.ZERO;
	/**年累计投产**/
	private BigDecimal yearSumInputQty = BigDecimal.ZERO;
	/**年累计完工**/
	private BigDecimal yearSumFinishQty = BigDecimal.ZERO;
	/**
	 * Material identity: id, version and auxiliary attribute are stored as given, and
	 * matUnitPrecision stays null until set because it has no default.
	 */
	private Long matId;
	private Long matVerId;
	private Long matAuxId;
	private Integer matUnitPrecision;
	/**扩散成本中心的情况用到的，里面存的比例**/
	//<成本中心Id,数量>
	private Map<Long,BigDecimal> costcenterFinQtyMap = null;
	/**订单关闭状态  有值的话,一般说明是订单归集的扩散产品**/
	private boolean closeStatus = false;
	/**完工数量调整 实际完工的基础上调整**/
	private BigDecimal finAdjustQty = BigDecimal.ZERO;
	/**多维度汇总 keymd5 ID  输出处理**/
	private Long keycol;
	
	/**联副产品场景：逻辑同联产品 用以区分主联副产品**/
	private boolean isScrap = false;

    /**
     * Carried only through its getter and setter; like costcenterId and keycol, it is left out of
     * toString.
     */
    private Long profitCenterId;
	
	public Long getProductgroupId() {
		return productgroupId;
	}
	public void setProductgroupId(Long productgroupId) {
		this.productgroupId = productgroupId;
	}


	public BigDecimal getPdStartQty() {
		return pdStartQty;
	}
	
	public BigDecimal getStartAdjQty() {
		return startAdjQty;
	}
	public BigDecimal getEndAdjQty() {
		return endAdjQty;
	}

	/**
	 * Stores the argument unchanged; because getPdEndQty and getPdCalcQty call add on pdStartQty,
	 * passing null here makes both throw NullPointerException.
	 */
	public void setPdStartQty(BigDecimal pdStartQty) {
		this.pdStartQty = pdStartQty;
	}
	/**
	 * Routed through BigDecimalUtil.getOrZero before storing, unlike most other quantity setters
	 * here, which keep the argument exactly as passed.
	 */
	public void setStartAdjQty(BigDecimal startAdjQty) {
		this.startAdjQty = BigDecimalUtil.getOrZero(startAdjQty);
	}
	public void setEndAdjQty(BigDecimal endAdjQty) {
		this.endAdjQty = BigDecimalUtil.getOrZero(endAdjQty);
	}
	public BigDecimal getPdSumQty() {
		return pdSumQty;
	}
	public void setPdSumQty(BigDecimal pdSumQty) {
		this.pdSumQty = pdSumQty;
	}
	public BigDecimal getSumComQty() {
		return sumComQty;
	}
	public void setSumComQty(BigDecimal sumComQty) {
		this.sumComQty = sumComQty;
	}
	public BigDecimal getYearSumInputQty() {
		return yearSumInputQty;
	}
	public void setYearSumInputQty(BigDecimal yearSumInputQty) {
		this.yearSumInputQty = yearSumInputQty;
	}
	public BigDecimal getYearSumFinishQty() {
		return yearSumFinishQty;
	}
	public void setYearSumFinishQty(BigDecimal yearSumFinishQty) {
		this.yearSumFinishQty = yearSumFinishQty;
	}
	public String getProductType() {
		return productType;
	}
	public void setProductType(String productType) {
		this.productType = productType;
	}
	public BigDecimal getProPlanQty() {
		return proPlanQty;
	}
	public void setProPlanQty(BigDecimal proPlanQty) {
		this.proPlanQty = proPlanQty;
	}
	public BigDecimal getProFinQty() {
		return proFinQty;
	}
	
	/**
	 * Finished quantity as counted for output: a row flagged through setScrap(true) reports zero
	 * so it adds nothing to totals, otherwise proFinQty is returned.
	 */
	public BigDecimal getProFinQtyDealScrapQty() {
		if(isScrap)
			return BigDecimal.ZERO;
		return proFinQty;
	}
	public void setProFinQty(BigDecimal proFinQty) {
		this.proFinQty = proFinQty;
	}
	public BigDecimal getPdEndCheckQty() {
		return pdEndCheckQty;
	}
	public void setPdEndCheckQty(BigDecimal pdEndCheckQty) {
		this.pdEndCheckQty = pdEndCheckQty;
	}
	public BigDecimal getWeight() {
		return weight;
	}
	public void setWeight(BigDecimal weight) {
		this.weight = weight;
	}
	public Long getMatId() {
		return matId;
	}
	public void setMatId(Long matId) {
		this.matId = matId;
	}
	public Long getMatVerId() {
		return matVerId;
	}
	public void setMatVerId(Long matVerId) {
		this.matVerId = matVerId;
	}
	public Long getMatAuxId() {
		return matAuxId;
	}
	public void setMatAuxId(Long matAuxId) {
		this.matAuxId = matAuxId;
	}

	public Integer getMatUnitPrecision() {
		return matUnitPrecision;
	}
	public void setMatUnitPrecision(Integer matUnitPrecision) {
		this.matUnitPrecision = matUnitPrecision;
	}
	public Boolean getOutsource() {
		return outsource;
	}
	public void setOutsource(Boolean outsource) {
		this.outsource = outsource;
	}
	public Map<Long, BigDecimal> getCostcenterFinQtyMap() {
		return costcenterFinQtyMap;
	}
	/**
	 * Keeps the caller's map reference, so later changes to that map are visible through
	 * getCostcenterFinQtyMap.
	 */
	public void setCostcenterFinQtyMap(Map<Long, BigDecimal> costcenterFinQtyMap) {
		this.costcenterFinQtyMap = costcenterFinQtyMap;
	}
	
	
	public BigDecimal getFinAdjustQty() {
		return finAdjustQty;
	}
	public void setFinAdjustQty(BigDecimal finAdjustQty) {
		this.finAdjustQty = finAdjustQty;
	}
	/**末数量=期初数量+调整+本期投产入库-本期完工入库**/
	 public BigDecimal getPdEndQty() {
	    	// A non-null counted end quantity overrides the formula entirely, even when it is
	    	// zero.
	    	if (this.pdEndCheckQty != null) return this.pdEndCheckQty;
	    	// Example: start 10, start adjustment 2, planned 50, finished 40 gives 10 + 2 + 50 -
	    	// 40 = 22; endAdjQty and finAdjustQty take no part in this sum.
	    	return this.pdStartQty.add(startAdjQty).add(proPlanQty).subtract(proFinQty);
	    }
	public boolean getCloseStatus() {
		return closeStatus;
	}
	/**
	 * A null argument is ignored and the previous value, false by default, is kept, so the field
	 * never becomes null.
	 */
	public void setCloseStatus(Boolean closeStatus) {
		if(closeStatus!=null)
			this.closeStatus = closeStatus.booleanValue();
	}
	/**
	 * Quantity available before finished output is taken off: with start 10, adjustment 2 and
	 * planned 50 the result is 62, and pdEndCheckQty is not consulted.
	 */
	public BigDecimal getPdCalcQty() {
		return this.pdStartQty.add(startAdjQty).add(proPlanQty);
	}
	public Long getKeycol() {
		return keycol;
	}
	public void setKeycol(Long keycol) {
		this.keycol = keycol;
	}
	public boolean isScrap() {
		return isScrap;
	}
	public void setScrap(boolean scrap) {
		isScrap = scrap;
	}
	@Override
	public String toString() {
		// Lists most fields for logging; costcenterId, keycol and profitCenterId are not included.
		return "AcaResultFinalResultVO [productgroupId=" + productgroupId + ", outsource=" + outsource + ", productType=" + productType + ", weight=" + weight + ", proPlanQty=" + proPlanQty + ", proFinQty=" + proFinQty + ", pdEndCheckQty=" + pdEndCheckQty + ", pdStartQty=" + pdStartQty + ", startAdjQty=" + startAdjQty + ", endAdjQty=" + endAdjQty + ", pdSumQty=" + pdSumQty + ", sumComQty=" + sumComQty + ", yearSumInputQty=" + yearSumInputQty + ", yearSumFinishQty=" + yearSumFinishQty + ", matId=" + matId + ", matVerId=" + matVerId + ", matAuxId=" + matAuxId + ", matUnitPrecision=" + matUnitPrecision + ", costcenterFinQtyMap=" + costcenterFinQtyMap + ", closeStatus=" + closeStatus + ", finAdjustQty=" + finAdjustQty + ", isScrap=" + isScrap + "]";
	}

    public Long getCostcenterId() {
        return costcenterId;
    }

    public void setCostcenterId(Long costcenterId) {
        this.costcenterId = costcenterId;
    }

    public Long getProfitCenterId() {
        return profitCenterId;
    }

    public void setProfitCenterId(Long profitCenterId) {
        this.profitCenterId = profitCenterId;
    }
}
