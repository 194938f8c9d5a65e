/*
 * Flips the sign of each row's nonzero amount in place, keeping the input row layout.
 */
package kd.macc.aca.algox.costtranfer;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 完工结转 - 非零金额取反
 */
public class FinishCostTranFerNegAmountFunction extends MapFunction {
	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
	
	@Override
	public RowX map(RowX row) {
		BigDecimal amount = row.getBigDecimal(sourceRowMeta.getFieldIndex("amount"));
		// Null and zero amounts are left as they are; for example 12.50 becomes -12.50 and -3
		// becomes 3.
		if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
			row.set(sourceRowMeta.getFieldIndex("amount"), amount.negate());
		}
		return row;
	}

}
