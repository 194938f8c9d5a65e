/*
 * Folds each group of sub-item rows into a single row whose subjson column holds a JSON array of
 * ActSubItemRow amounts. The key columns of the output come from the first row of the group, and
 * each row then adds only its element, sub-element and ten amount figures to the list. Rows with
 * an empty ssubelement add nothing, yet the first row still supplies the key columns even when its
 * own sub-element is empty.
 */
package kd.macc.aca.algox.costcalc.function;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.costcalc.common.ActSubItemRow;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ActCalcSubItemToJsonDealFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta = new RowMeta(new Field[]{
			new Field("costObjectId", DataType.LongType),
			new Field("relaCostObjectId", DataType.LongType),
			new Field("pccostcenter", DataType.LongType),
			new Field("processentryid", DataType.LongType),
			new Field("subelement", DataType.LongType),
			new Field("subMatId", DataType.LongType),
			new Field("subMatVerId", DataType.LongType),
			new Field("subMatAuxId", DataType.LongType),
			new Field("calckeycol", DataType.LongType),
			new Field("subjson", DataType.StringType)
		});

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}
	
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Stays null only for an empty group, in which case nothing is emitted.
		RowX baseRow = null;
		List<ActSubItemRow> list = Lists.newArrayList();
		for (RowX row : iterable) {
			if (baseRow == null) {
				baseRow = getResultBaseRow(row);
			}
			Long ssubelementId = row.getLong(sourceRowMeta.getFieldIndex("ssubelement"));
			if(CadEmptyUtils.isEmpty(ssubelementId)) { // 子项元素为空忽略
				continue;
			}
			ActSubItemRow item = new ActSubItemRow();
			item.setSelement(row.getLong(sourceRowMeta.getFieldIndex("selement")));
			item.setSsubelement(row.getLong(sourceRowMeta.getFieldIndex("ssubelement")));
			// Amounts go through getBigDecimal, so an amount column absent from the source is
			// stored as zero and every item carries all ten figures.
			item.setSpdstartamt(getBigDecimal(row, "spdstartamt"));
			item.setSpdstartadjamt(getBigDecimal(row, "spdstartadjamt"));
			item.setSpdcurramt(getBigDecimal(row, "spdcurramt"));
			item.setSpdcomamt(getBigDecimal(row, "spdcomamt"));
			item.setSpdendamt(getBigDecimal(row, "spdendamt"));
			item.setSpdendadjamt(getBigDecimal(row, "spdendadjamt"));
			item.setSpdyearsumamt(getBigDecimal(row, "spdyearsumamt"));
			item.setSpdsumamt(getBigDecimal(row, "spdsumamt"));
			item.setSpdyearcomamt(getBigDecimal(row, "spdyearcomamt"));
			item.setSpdsumcomamt(getBigDecimal(row, "spdsumcomamt"));
			
			list.add(item);
		}
		// A group whose rows all lack a sub-element still emits its base row, with subjson written
		// as the empty array []; ActCalcSubItemElementFunction passes such a row through as its
		// base row.
		if(baseRow != null) {
			baseRow.set(this.rowMeta.getFieldIndex("subjson"), JSON.toJSONString(list));
			collector.collect(baseRow);
		}
	}
	
	/**
	 * Returns zero when the source meta has no such field, since getFieldIndex with false gives a
	 * negative index; otherwise returns the row value passed through getOrZero.
	 */
	private BigDecimal getBigDecimal(RowX row, String key) {
		int index = this.sourceRowMeta.getFieldIndex(key, false);
		if(index < 0) {
			return BigDecimal.ZERO;
		}
		return BigDecimalUtil.getOrZero(row.getBigDecimal(index));
	}

	/**
	 * Only the first row's key columns are kept; later rows' values for them are never read.
	 * pccostcenter and processentryid are set only when the source has both, otherwise they stay
	 * unset.
	 */
	private RowX getResultBaseRow(RowX row) {
		RowX baseRow = new RowX(rowMeta.getFieldCount());
		baseRow.set(this.rowMeta.getFieldIndex("costObjectId"), row.getLong(this.sourceRowMeta.getFieldIndex("costObjectId")));
		baseRow.set(this.rowMeta.getFieldIndex("relaCostObjectId"), row.getLong(this.sourceRowMeta.getFieldIndex("relaCostObjectId")));
		baseRow.set(this.rowMeta.getFieldIndex("subelement"), row.getLong(this.sourceRowMeta.getFieldIndex("subelement")));
		baseRow.set(this.rowMeta.getFieldIndex("subMatId"), row.getLong(this.sourceRowMeta.getFieldIndex("subMatId")));
		baseRow.set(this.rowMeta.getFieldIndex("subMatVerId"), row.getLong(this.sourceRowMeta.getFieldIndex("subMatVerId")));
		baseRow.set(this.rowMeta.getFieldIndex("subMatAuxId"), row.getLong(this.sourceRowMeta.getFieldIndex("subMatAuxId")));
		baseRow.set(this.rowMeta.getFieldIndex("calckeycol"), row.getLong(this.sourceRowMeta.getFieldIndex("calckeycol")));
		int pccostcenterIndex = this.sourceRowMeta.getFieldIndex("pccostcenter", false);
		int processentryidIndex = this.sourceRowMeta.getFieldIndex("processentryid", false);
		if(pccostcenterIndex >= 0 && processentryidIndex >= 0) {
			baseRow.set(this.rowMeta.getFieldIndex("pccostcenter"), row.getLong(pccostcenterIndex));
			baseRow.set(this.rowMeta.getFieldIndex("processentryid"), row.getLong(processentryidIndex));
		}
		return baseRow;
	}

}
