/*
 * Holds the amounts of one cost element and sub-element pair for a cost calculation: opening,
 * opening adjustment, current, carried, allocated, transferred, ending and cumulative amounts,
 * plus a radio value. All amounts are BigDecimal and start at zero. Five getters (start, start
 * adjustment, current, carry and the spdpccomamt allocation) return zero if the field was set to
 * null; every other getter returns the stored value, which may be null. getCurrAmt builds the
 * available amount from four of the null-safe getters. toString prints only part of the state.
 */
package kd.macc.aca.algox.costcalc.common;

import java.io.Serializable;
import java.math.BigDecimal;

public class ActSubItemRow implements Serializable {
	/**
	 * A fixed serial version keeps the Java serialization stream identifier the same, instead of
	 * deriving it from the class shape, when fields change.
	 */
	private static final long serialVersionUID = 1L;
	/** 成本要素 */
	private Long selement;
	/** 成本子项 */
	private Long ssubelement;
	/** 期初金额-本位币 */
	private BigDecimal spdstartamt = BigDecimal.ZERO;
	/** 期初金额调整-本位币 */
	private BigDecimal spdstartadjamt = BigDecimal.ZERO;
	/** 本期成本-本位币 */
	private BigDecimal spdcurramt = BigDecimal.ZERO;
	/** 结转金额 */
	private BigDecimal spdcarryamt = BigDecimal.ZERO;
	/**分配总额本位币**/
	private BigDecimal spdpccomamt = BigDecimal.ZERO;
	/** 分配的必要成本-本位币 */
	private BigDecimal spdcomamt = BigDecimal.ZERO;
	/**总转出金额*/
	private BigDecimal totalcomamt = BigDecimal.ZERO;
	/**追溯转入金额**/
	private BigDecimal totalcomInAmt = BigDecimal.ZERO;
	/** 期末成本 */
	private BigDecimal spdendamt = BigDecimal.ZERO;
	/** 期末成本调整-本位币 */
	private BigDecimal spdendadjamt = BigDecimal.ZERO;
	/** 累计成本-本位币 */
	private BigDecimal spdyearsumamt = BigDecimal.ZERO;
	/**
	 * This field and the next have no null guard in their getters, so a null passed to their
	 * setters comes back as null.
	 */
	private BigDecimal spdsumamt = BigDecimal.ZERO;
	private BigDecimal spdyearcomamt = BigDecimal.ZERO;
	/** 总分配金额 */
	private BigDecimal spdsumcomamt = BigDecimal.ZERO;
	/**
	 * Starts at zero and is only stored and returned; nothing in this class derives it from the
	 * amounts.
	 */
	private BigDecimal radio = BigDecimal.ZERO;

	public Long getSelement() {
		return selement;
	}

	public void setSelement(Long selement) {
		this.selement = selement;
	}

	public Long getSsubelement() {
		return ssubelement;
	}

	public void setSsubelement(Long ssubelement) {
		this.ssubelement = ssubelement;
	}

	/**
	 * Substitutes zero for a null field, so getCurrAmt and other sums never hit a
	 * NullPointerException on this term even after setSpdstartamt(null).
	 */
	public BigDecimal getSpdstartamt() {
        if (spdstartamt == null) {
            return BigDecimal.ZERO;
        }
		return spdstartamt;
	}

	public void setSpdstartamt(BigDecimal spdstartamt) {
		this.spdstartamt = spdstartamt;
	}

	public BigDecimal getSpdstartadjamt() {
        if (spdstartadjamt == null) {
            return BigDecimal.ZERO;
        }
		return spdstartadjamt;
	}

	public void setSpdstartadjamt(BigDecimal spdstartadjamt) {
		this.spdstartadjamt = spdstartadjamt;
	}

	public BigDecimal getSpdcurramt() {
        if (spdcurramt == null) {
            return BigDecimal.ZERO;
        }
		return spdcurramt;
	}

	public void setSpdcurramt(BigDecimal spdcurramt) {
		this.spdcurramt = spdcurramt;
	}

	/**
	 * No null guard here: after setSpdcomamt(null) this returns null, so callers that add it must
	 * handle that case.
	 */
	public BigDecimal getSpdcomamt() {
		return spdcomamt;
	}

	public void setSpdcomamt(BigDecimal spdcomamt) {
		this.spdcomamt = spdcomamt;
	}

	public BigDecimal getTotalcomamt() {
		return totalcomamt;
	}

	public void setTotalcomamt(BigDecimal totalcomamt) {
		this.totalcomamt = totalcomamt;
	}

	public BigDecimal getTotalcomInAmt() {
		return totalcomInAmt;
	}

	public void setTotalcomInAmt(BigDecimal totalcomInAmt) {
		this.totalcomInAmt = totalcomInAmt;
	}

	public BigDecimal getSpdendamt() {
		return spdendamt;
	}

	public void setSpdendamt(BigDecimal spdendamt) {
		this.spdendamt = spdendamt;
	}

	public BigDecimal getSpdendadjamt() {
		return spdendadjamt;
	}

	public void setSpdendadjamt(BigDecimal spdendadjamt) {
		this.spdendadjamt = spdendadjamt;
	}

	public BigDecimal getSpdyearsumamt() {
		return spdyearsumamt;
	}

	public void setSpdyearsumamt(BigDecimal spdyearsumamt) {
		this.spdyearsumamt = spdyearsumamt;
	}

	public BigDecimal getSpdsumamt() {
		return spdsumamt;
	}

	public void setSpdsumamt(BigDecimal spdsumamt) {
		this.spdsumamt = spdsumamt;
	}

	public BigDecimal getSpdyearcomamt() {
		return spdyearcomamt;
	}

	public void setSpdyearcomamt(BigDecimal spdyearcomamt) {
		this.spdyearcomamt = spdyearcomamt;
	}

	public BigDecimal getSpdsumcomamt() {
		return spdsumcomamt;
	}

	public void setSpdsumcomamt(BigDecimal spdsumcomamt) {
		this.spdsumcomamt = spdsumcomamt;
	}

	public BigDecimal getRadio() {
		return radio;
	}

	public void setRadio(BigDecimal radio) {
		this.radio = radio;
	}

	/**
	 * Computed fresh on each call and not stored. The sum is start + start adjustment + current +
	 * carry, with null counted as zero. For example, 100 + (-10) + 50 + null gives 140. The
	 * allocated and transferred amounts are not part of it.
	 */
	public BigDecimal getCurrAmt() {
        BigDecimal currAmt = this.getSpdstartamt()
                .add(this.getSpdstartadjamt())
                .add(this.getSpdcurramt())
                .add(this.getSpdcarryamt());
        return currAmt;
    }

	public BigDecimal getSpdcarryamt() {
        if (spdcarryamt == null) {
            return BigDecimal.ZERO;
        }
		return spdcarryamt;
	}

	public void setSpdcarryamt(BigDecimal spdcarryamt) {
		this.spdcarryamt = spdcarryamt;
	}

	public BigDecimal getSpdpccomamt() {
        if (spdpccomamt == null) {
            return BigDecimal.ZERO;
        }
		return spdpccomamt;
	}

	public void setSpdpccomamt(BigDecimal spdpccomamt) {
		this.spdpccomamt = spdpccomamt;
	}

	@Override
	public String toString() {
		// Prints the fields directly, so a null shows as "null" rather than 0. The output leaves
		// out spdcarryamt, spdpccomamt, totalcomamt and totalcomInAmt.
		return "ActSubItemRow [selement=" + selement + ", ssubelement=" + ssubelement + ", spdstartamt=" + spdstartamt
				+ ", spdstartadjamt=" + spdstartadjamt + ", spdcurramt=" + spdcurramt + ", spdcomamt=" + spdcomamt
				+ ", spdendamt=" + spdendamt + ", spdendadjamt=" + spdendadjamt + ", spdyearsumamt=" + spdyearsumamt
				+ ", spdsumamt=" + spdsumamt + ", spdyearcomamt=" + spdyearcomamt + ", spdsumcomamt=" + spdsumcomamt + ", radio="
				+ radio + "]";
	}
	
}
