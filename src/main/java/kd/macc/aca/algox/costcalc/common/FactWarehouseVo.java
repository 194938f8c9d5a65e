/*
 * Serializable accumulator for one warehouse. The amounts start at BigDecimal.ZERO, so callers can
 * add to them without a null check.
 */
package kd.macc.aca.algox.costcalc.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.RowX;

/**
 * Per-warehouse accumulator used when the finished-goods cost is split over warehouses
 * (ActInCalcFunction): total finished quantity, the warehouse's amount and its rows.
 */
public class FactWarehouseVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal finQty = BigDecimal.ZERO;
    private BigDecimal finAmt = BigDecimal.ZERO;
    /**
     * Never replaced and has no setter; getRows hands out this list itself, which callers fill
     * directly.
     */
    private List<RowX> rows = new ArrayList<>();

    public BigDecimal getFinQty() {
        return finQty;
    }

    public void setFinQty(BigDecimal finQty) {
        this.finQty = finQty;
    }

    public BigDecimal getFinAmt() {
        return finAmt;
    }

    public void setFinAmt(BigDecimal finAmt) {
        this.finAmt = finAmt;
    }

    public List<RowX> getRows() {
        return rows;
    }
}
