/*
 * Expands rows whose subjson column holds a JSON array of sub-item amounts into one output row per
 * sub-item, each carrying that item's element, sub-element, completed amount and summed
 * calculation amount. Every input row first becomes a base row in a fixed result layout that
 * copies its key and amount fields and sets carrytype B. Rows with empty JSON or an empty array
 * pass through as that base row. The JSON is parsed as the same ActSubItemRow list that
 * ActCalcSubItemToJsonDealFunction writes into its subjson column.
 */
package kd.macc.aca.algox.costcalc.function;

import com.alibaba.fastjson.JSON;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.costcalc.common.ActSubItemRow;

import org.apache.commons.lang3.StringUtils;

/**
 * 子项金额集合，展开成一行一个子项金额
 * 
 */
public class ActCalcSubItemElementFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta = new RowMeta(new Field[]{
			new Field("costCenterId", DataType.LongType),
			new Field("mainCostObjectId", DataType.LongType),
			new Field("pccostcenter", DataType.LongType),
			new Field("processentryid", DataType.LongType),
			new Field("costObjectId", DataType.LongType),
			new Field("productType", DataType.StringType),
			new Field("groupId", DataType.LongType),
			new Field("mftOrderNo", DataType.StringType),
			new Field("matId", DataType.LongType),
			new Field("matVerId", DataType.LongType),
			new Field("matAuxId", DataType.LongType),
			new Field("outsourcetype", DataType.StringType),
			new Field("carrytype", DataType.StringType),
			new Field("elementId", DataType.LongType),
			new Field("subElementId", DataType.LongType),
			new Field("finAmt", DataType.BigDecimalType),
			new Field("calcAmt", DataType.BigDecimalType)
		});
	/**
	 * Decimal scale for calcAmt on expanded rows; the constructor sets it.
	 */
	private int amtpricise = 2;
	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}
	
	public ActCalcSubItemElementFunction(int amtpricise) {
		this.amtpricise = amtpricise;
	}
	
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Output rows are buffered and collected only after the whole group is read, so a large
		// group is held in memory at once.
		List<RowX> colRows = new ArrayList<>(10);
		for (RowX row : iterable) {
			RowX baseRow = getBaseRow(row);
			String subjson = row.getString(this.sourceRowMeta.getFieldIndex("subjson"));
			if(StringUtils.isEmpty(subjson)) {
				colRows.add(baseRow);
				continue;
			}
			List<ActSubItemRow> subItemRows = JSON.parseArray(subjson, ActSubItemRow.class);
			if (subItemRows.isEmpty()) {
				colRows.add(baseRow);
				continue;
			}
			for(ActSubItemRow subitemRow : subItemRows) {
				// Each sub-item row starts from a copy of the base row, so identity fields,
				// outsourcetype and carrytype B come from the parent, while element, sub-element
				// and both amounts are replaced.
				RowX addRow = baseRow.copy();
				addRow.set(this.rowMeta.getFieldIndex("elementId"), subitemRow.getSelement());
				addRow.set(this.rowMeta.getFieldIndex("subElementId"), subitemRow.getSsubelement());
				addRow.set(this.rowMeta.getFieldIndex("finAmt"), subitemRow.getSpdcomamt());
				// calcAmt is opening plus opening adjustment plus current amount, rounded HALF_UP
				// to amtpricise; e.g. 10.005 + 0 + 5.001 = 15.006 becomes 15.01 at scale 2. The
				// first two of these must be non-null in the JSON item, or the add call fails.
				addRow.set(this.rowMeta.getFieldIndex("calcAmt"), subitemRow.getSpdstartamt().add(subitemRow.getSpdstartadjamt()).add(subitemRow.getSpdcurramt()).setScale(amtpricise, RoundingMode.HALF_UP));
				colRows.add(addRow);
			}
		}
		for(RowX row : colRows) {
			collector.collect(row);
		}
	}

	/**
	 * 构建基础行
	 */
	private RowX getBaseRow(RowX row) {
		RowX baseRow = new RowX(this.rowMeta.getFieldCount());
		baseRow.set(this.rowMeta.getFieldIndex("costCenterId"), row.getLong(this.sourceRowMeta.getFieldIndex("costCenterId")));
		baseRow.set(this.rowMeta.getFieldIndex("mainCostObjectId"), row.getLong(this.sourceRowMeta.getFieldIndex("mainCostObjectId")));
		baseRow.set(this.rowMeta.getFieldIndex("costObjectId"), row.getLong(this.sourceRowMeta.getFieldIndex("costObjectId")));
		// pccostcenter and processentryid are optional in the source: the lookup with false gives
		// a negative index when a field is absent, and both are copied only if both exist,
		// otherwise they stay unset.
		int pccostcenterIndex = this.sourceRowMeta.getFieldIndex("pccostcenter", false);
		int processentryidIndex = this.sourceRowMeta.getFieldIndex("processentryid", false);
		if(pccostcenterIndex >= 0 && processentryidIndex >= 0) {
			baseRow.set(this.rowMeta.getFieldIndex("pccostcenter"), row.getLong(pccostcenterIndex));
			baseRow.set(this.rowMeta.getFieldIndex("processentryid"), row.getLong(processentryidIndex));
		}
		baseRow.set(this.rowMeta.getFieldIndex("productType"), row.getString(this.sourceRowMeta.getFieldIndex("productType")));
		baseRow.set(this.rowMeta.getFieldIndex("groupId"), row.getLong(this.sourceRowMeta.getFieldIndex("groupId")));
		baseRow.set(this.rowMeta.getFieldIndex("mftOrderNo"), row.getString(this.sourceRowMeta.getFieldIndex("mftOrderNo")));
		baseRow.set(this.rowMeta.getFieldIndex("matId"), row.getLong(this.sourceRowMeta.getFieldIndex("matId")));
		baseRow.set(this.rowMeta.getFieldIndex("matVerId"), row.getLong(this.sourceRowMeta.getFieldIndex("matVerId")));
		baseRow.set(this.rowMeta.getFieldIndex("matAuxId"), row.getLong(this.sourceRowMeta.getFieldIndex("matAuxId")));
		baseRow.set(this.rowMeta.getFieldIndex("outsourcetype"), row.getString(this.sourceRowMeta.getFieldIndex("outsourcetype")));
		baseRow.set(this.rowMeta.getFieldIndex("elementId"), row.getLong(this.sourceRowMeta.getFieldIndex("elementId")));
		baseRow.set(this.rowMeta.getFieldIndex("subElementId"), row.getLong(this.sourceRowMeta.getFieldIndex("subElementId")));
		baseRow.set(this.rowMeta.getFieldIndex("finAmt"), row.getBigDecimal(this.sourceRowMeta.getFieldIndex("finAmt")));
		baseRow.set(this.rowMeta.getFieldIndex("calcAmt"), row.getBigDecimal(this.sourceRowMeta.getFieldIndex("calcAmt")));
		// Every row this function emits carries carrytype B, whatever the source held.
		baseRow.set(this.rowMeta.getFieldIndex("carrytype"), "B");
		return baseRow;
	}
}
