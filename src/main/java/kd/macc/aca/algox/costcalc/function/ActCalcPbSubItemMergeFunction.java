/*
 * Merges all rows of one group into a single row in the fixed ten-field layout. The key fields
 * come from the first row. The subjson arrays of every row are parsed into ActSubItemRow lists and
 * summed per sub-element. The merged list is written back as JSON, and a group with no non-empty
 * subjson emits nothing. pccostcenter and processentryid are not filled here.
 */
package kd.macc.aca.algox.costcalc.function;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.costcalc.common.ActSubItemRow;

import org.apache.commons.lang3.StringUtils;

public class ActCalcPbSubItemMergeFunction extends GroupReduceFunction {
	
	/**
	 * Output layout: costObjectId holds the source's mainCostObjectId, while relaCostObjectId
	 * holds the source's costObjectId.
	 */
	private RowMeta rowMeta = new RowMeta(new Field[]{new Field("costObjectId", DataType.LongType)
			, new Field("relaCostObjectId", DataType.LongType)
			, new Field("pccostcenter", DataType.LongType)
			, new Field("processentryid", DataType.LongType)
			, new Field("subelement", DataType.LongType)
			, new Field("subMatId", DataType.LongType)
			, new Field("subMatVerId", DataType.LongType)
			, new Field("subMatAuxId", DataType.LongType)
			, new Field("calckeycol", DataType.LongType)
			, new Field("subjson", DataType.StringType)});

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		
		RowX colrow = null;
		List<String> jsonStrs = new ArrayList<String>(10);
		for (RowX row : iterable) {
			// Only the first row supplies the key fields; later rows contribute only their
			// subjson.
			if (colrow == null) {
				colrow = getResultBaseRow(row);
			}
			String subjson = row.getString(sourceRowMeta.getFieldIndex("subjson"));
			if (!StringUtils.isEmpty(subjson)) {
				jsonStrs.add(subjson);
			}
		}
		

		if (colrow == null) {
			return;
		}
		if (jsonStrs.isEmpty()) {
			return;
		}
		
		Map<Long, ActSubItemRow> subItemMap = new HashMap<Long, ActSubItemRow>(10);
		for (String json : jsonStrs) {
			
			List<ActSubItemRow> subItemRows = JSON.parseArray(json, ActSubItemRow.class);
			for (ActSubItemRow subItemRow : subItemRows) {
				// Entries with the same sub-element have their six amounts summed into the first
				// entry seen, which keeps that entry's other fields. For example, current amounts
				// of 10 and 15 become one entry with 25.
				if (subItemMap.containsKey(subItemRow.getSsubelement())) {
					ActSubItemRow eitm = subItemMap.get(subItemRow.getSsubelement());
					eitm.setSpdstartamt(eitm.getSpdstartamt().add(subItemRow.getSpdstartamt()));
					eitm.setSpdstartadjamt(eitm.getSpdstartadjamt().add(subItemRow.getSpdstartadjamt()));
					eitm.setSpdcurramt(eitm.getSpdcurramt().add(subItemRow.getSpdcurramt()));
					eitm.setSpdcomamt(eitm.getSpdcomamt().add(subItemRow.getSpdcomamt()));
					eitm.setSpdendamt(eitm.getSpdendamt().add(subItemRow.getSpdendamt()));
					eitm.setSpdendadjamt(eitm.getSpdendadjamt().add(subItemRow.getSpdendadjamt()));
				} else {
					subItemMap.put(subItemRow.getSsubelement(), subItemRow);
				}
			}
		}
		
		// Entry order follows the HashMap, not the order of the input.
		colrow.set(rowMeta.getFieldIndex("subjson"), JSON.toJSONString(subItemMap.values()));
		collector.collect(colrow);
	}
	
	private RowX getResultBaseRow(RowX row) {
		
		RowX baseRow = new RowX(rowMeta.getFieldCount());
		baseRow.set(rowMeta.getFieldIndex("costObjectId"), row.getLong(sourceRowMeta.getFieldIndex("mainCostObjectId")));
		baseRow.set(rowMeta.getFieldIndex("relaCostObjectId"), row.getLong(sourceRowMeta.getFieldIndex("costObjectId")));
		baseRow.set(rowMeta.getFieldIndex("subelement"), row.getLong(sourceRowMeta.getFieldIndex("subElementId")));
		baseRow.set(rowMeta.getFieldIndex("subMatId"), row.getLong(sourceRowMeta.getFieldIndex("subMatId")));
		baseRow.set(rowMeta.getFieldIndex("subMatVerId"), row.getLong(sourceRowMeta.getFieldIndex("subMatVerId")));
		baseRow.set(rowMeta.getFieldIndex("subMatAuxId"), row.getLong(sourceRowMeta.getFieldIndex("subMatAuxId")));
		baseRow.set(rowMeta.getFieldIndex("calckeycol"), row.getLong(sourceRowMeta.getFieldIndex("calckeycol")));

		return baseRow;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

}
