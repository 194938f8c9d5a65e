/*
 * Maps each source row to one result row holding a cost object, sub-element and sub-material key,
 * the total input quantity, the ending quantity and the share of the total amount still held at
 * period end. Each row is handled on its own, with no grouping and no state kept between rows. The
 * source row meta must carry every field that map reads.
 */
package kd.macc.aca.algox.costcalc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.utils.BigDecimalUtil;

public class ActCalcResultFactRadioFunction extends MapFunction {
	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta = new RowMeta(new Field[]{
			new Field("costObjectId", DataType.LongType),
			new Field("subElementId", DataType.LongType),
			new Field("subMatId", DataType.LongType),
			new Field("subMatAuxId", DataType.LongType),
			new Field("corpinqty", DataType.BigDecimalType),
			new Field("corpendqty", DataType.BigDecimalType),
			new Field("cropEndRadio", DataType.BigDecimalType)
	});
	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}
	
	@Override
	public RowX map(RowX row) {
		// The width 7 matches the seven fields of rowMeta, so adding a field to rowMeta needs this
		// count raised too.
		RowX colRow = new RowX(7);
		colRow.set(this.rowMeta.getFieldIndex("costObjectId"), row.getLong(sourceRowMeta.getFieldIndex("costObjectId")));
		colRow.set(this.rowMeta.getFieldIndex("subElementId"), row.getLong(sourceRowMeta.getFieldIndex("subElementId")));
		colRow.set(this.rowMeta.getFieldIndex("subMatId"), row.getLong(sourceRowMeta.getFieldIndex("subMatId")));
		colRow.set(this.rowMeta.getFieldIndex("subMatAuxId"), row.getLong(sourceRowMeta.getFieldIndex("subMatAuxId")));
		BigDecimal endamount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("endamount")));
		BigDecimal startqty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startqty")));
		BigDecimal startadjqty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjqty")));
		BigDecimal currqty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("currqty")));
		BigDecimal startamt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startamt")));
		BigDecimal startadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjamt")));
		BigDecimal curramount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("curramount")));
		// Total input is opening plus opening adjustment plus current, for quantity and amount
		// alike; only the amount total feeds the ratio, and the quantity total goes out as
		// corpinqty.
		currqty = currqty.add(startqty).add(startadjqty);
		curramount = curramount.add(startamt).add(startadjamt);
		BigDecimal cropEndRadio = BigDecimal.ZERO;
		// A zero total amount keeps the ratio at zero instead of dividing by zero. Example:
		// endamount 30 over startamt 20 + startadjamt 0 + curramount 80 gives 30 / 100 =
		// 0.3000000000 at ten decimals.
		if (curramount.compareTo(BigDecimal.ZERO) != 0 ) {
			cropEndRadio = endamount.divide(curramount, 10, RoundingMode.HALF_UP);
		}
		colRow.set(this.rowMeta.getFieldIndex("cropEndRadio"), cropEndRadio);
		colRow.set(this.rowMeta.getFieldIndex("corpinqty"), currqty);
		colRow.set(this.rowMeta.getFieldIndex("corpendqty"), BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("endqty"))));
		return colRow;
	}

}
