/*
 * Sets unitPrice on each row to cost divided by proFinQty, with both inputs passed through
 * BigDecimalUtil.getOrZero, and returns the row in its input layout.
 */
package kd.macc.aca.algox.costcalc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.utils.BigDecimalUtil;

public class ActCalcFactUnitPriceFunction extends MapFunction {

    @Override
    public RowMeta getResultRowMeta(){
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX rowx){
        //单价 = 成本 / 完工数量
        BigDecimal cost = BigDecimalUtil.getOrZero(rowx.getBigDecimal(
                sourceRowMeta.getFieldIndex("cost")));
        BigDecimal proFinQty = BigDecimalUtil.getOrZero(rowx.getBigDecimal(
                sourceRowMeta.getFieldIndex("proFinQty")));
        // compareTo ignores scale, so 0.00 also counts as zero and gives price 0 instead of a
        // division error; e.g. cost 100 and proFinQty 3 give 33.3333333333, rounded half-up to 10
        // places.
        if(proFinQty.compareTo(BigDecimal.ZERO) != 0) {
            rowx.set(sourceRowMeta.getFieldIndex("unitPrice"),
                    cost.divide(proFinQty, 10, RoundingMode.HALF_UP));
        }else{
            rowx.set(sourceRowMeta.getFieldIndex("unitPrice"), BigDecimal.ZERO);
        }
        return rowx;
    }

}
