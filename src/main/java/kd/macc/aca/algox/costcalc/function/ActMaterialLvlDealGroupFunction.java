/*
 * Turns each group of input rows into pairs of distinct material-plus-auxiliary-property keys, one
 * from the raw material side and one from the finished product side. Rows are first split by their
 * type field into two sets keyed "materialid@auxpty". The sets are then crossed into a set of
 * "src---target" strings, and each string is parsed back into a 14-column output row whose other
 * columns are zero or blank. Sets drop duplicates at both stages, so repeated input rows still
 * give one output row per pair.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 物料组合分组处理-源物料与目标物料（物料加辅助属性）两两组合
 */
public class ActMaterialLvlDealGroupFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private static final RowMeta TARGET_ROW_META = new RowMeta(new Field[] {
			new Field("costcenter", DataType.LongType),
			new Field("submaterial", DataType.LongType),
			new Field("submaterialnumber", DataType.StringType),
			new Field("subauxpty", DataType.LongType),
			new Field("submatversion", DataType.LongType),
			new Field("costobject", DataType.LongType),
			new Field("material", DataType.LongType),
			new Field("materialnumber", DataType.StringType),
			new Field("auxpty", DataType.LongType),
			new Field("matversion", DataType.LongType),
			new Field("productgroup", DataType.LongType),
			new Field("srcbillnumber", DataType.StringType),
			new Field("mainmaterial", DataType.LongType),
			new Field("mainmaterialnumber", DataType.StringType)
	});

	@Override
	public RowMeta getResultRowMeta() {
		return TARGET_ROW_META;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Set<String> srcBillMatIDs = new HashSet<>(16);
		Set<String> targBillMatIDs = new HashSet<>(16);
		Set<String> matGroupSet = Sets.newHashSet();

		Iterator<RowX> iterator = iterable.iterator();
		while (iterator.hasNext()) {
			RowX row = iterator.next();
			// The key joins two values read as longs with "@", so the later splits on "---" and
			// "@" give back the id and the auxiliary property.
			String materialData = String.format("%s@%s", row.getLong(getSourceRowMeta().getFieldIndex("materialid")), row.getLong(getSourceRowMeta().getFieldIndex("auxpty")));
			//0是原材料，1是产成品
			if ("0".equals(row.getString(getSourceRowMeta().getFieldIndex("type")))) {
				srcBillMatIDs.add(materialData);
			} else {
				targBillMatIDs.add(materialData);
			}
		}
		for (String srcMatId : srcBillMatIDs) {
			for (String tarMatId : targBillMatIDs) {
				//物料和辅助属性一样不处理
				if (!srcMatId.equals(tarMatId)) {
					matGroupSet.add(String.format("%s---%s", srcMatId, tarMatId));
				}
			}
		}

		for (String matGroupStr : matGroupSet) {
			String[] arr = matGroupStr.split("---");
			String[] sub = arr[0].split("@");
			String[] main = arr[1].split("@");
			RowX newRow = new RowX(14);
			// Values follow the TARGET_ROW_META order: the source key fills submaterial and
			// subauxpty, the target key fills material and auxpty, and the two number columns get
			// a single space.
			newRow.setValues(new Object[] { 0L, Long.valueOf(sub[0]), " ", Long.valueOf(sub[1]), 0L,
					0L, Long.valueOf(main[0]), " ", Long.valueOf(main[1]), 0L, 0L, "", 0L, " "});
			collector.collect(newRow);
		}
	}
}
