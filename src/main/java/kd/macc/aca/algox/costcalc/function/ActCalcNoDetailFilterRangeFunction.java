/*
 * Filter predicate that checks pdStartQty, pdStartAmt, proPlanQty, startadjqty, endadjqty and
 * proFinQty in that order. It returns at the first field that is non-null and not zero, and it
 * treats a null field the same as zero.
 */
package kd.macc.aca.algox.costcalc.function;

import java.math.BigDecimal;

import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * A row is kept if any start, plan, finished or adjustment quantity or amount is nonzero.
 */
public class ActCalcNoDetailFilterRangeFunction extends FilterFunction {

	@Override
	public boolean test(RowX row) {
		BigDecimal pdStartQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartQty"));
		// compareTo is used so that 0.00 counts as zero whatever its scale, which equals would not
		// do.
		if(pdStartQty != null && pdStartQty.compareTo(BigDecimal.ZERO) != 0){
			return true;
		}
		BigDecimal pdStartAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartAmt"));
		if(pdStartAmt != null && pdStartAmt.compareTo(BigDecimal.ZERO) != 0){
			return true;
		}
		BigDecimal proPlanQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("proPlanQty"));
		if(proPlanQty != null && proPlanQty.compareTo(BigDecimal.ZERO) != 0){
			return true;
		}
		BigDecimal startadjqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjqty"));//期初调整
		if(startadjqty != null && startadjqty.compareTo(BigDecimal.ZERO) != 0){
			return true;
		}
		BigDecimal endadjqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("endadjqty"));//期末调整
		if(endadjqty != null && endadjqty.compareTo(BigDecimal.ZERO) != 0){
			return true;
		}
		BigDecimal proFinQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty"));
		if(proFinQty != null && proFinQty.compareTo(BigDecimal.ZERO) != 0){
			return true;
		}
		// This is reached only when all six fields are null or zero, so the row is dropped.
		return false;
	}

}
