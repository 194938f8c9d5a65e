/*
 * Pairs each raw-material row of a group with each finished-product row whose material differs,
 * emitting one 7-column row per distinct pair. Input rows are split by type into two sets keyed
 * "materialid@materialnumber". These are crossed into "src---target" strings held in a set, so
 * duplicate pairs collapse. Each string is split back into the submaterial and material id and
 * number columns, with id, costobject and productgroup set to 0.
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
 * 套材处理-源物料与目标物料两两组合
 */
public class ActNestDealGroupFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private static final RowMeta TARGET_ROW_META = new RowMeta(new Field[] { new Field("submaterial", DataType.LongType),
			new Field("submaterialnumber", DataType.StringType),
			new Field("material", DataType.LongType),
			new Field("materialnumber", DataType.StringType),
			new Field("id", DataType.LongType),
			new Field("costobject", DataType.LongType),
			new Field("productgroup", DataType.LongType)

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
			// The key carries the material number, so the number is copied straight into the
			// output number columns.
			String materialData = String.format("%s@%s", row.getLong(getSourceRowMeta().getFieldIndex("materialid")), row.getString(getSourceRowMeta().getFieldIndex("materialnumber")));
			//0是原材料，1是产成品
			if ("0".equals(row.getString(getSourceRowMeta().getFieldIndex("type")))) {
				srcBillMatIDs.add(materialData);
			} else {
				targBillMatIDs.add(materialData);
			}
		}
		for (String srcMatId : srcBillMatIDs) {
			for (String tarMatId : targBillMatIDs) {
				//物料一样不处理
				if (!srcMatId.equals(tarMatId)) {
					matGroupSet.add(String.format("%s---%s", srcMatId, tarMatId));
				}
			}
		}

		for (String matGroupStr : matGroupSet) {
			String[] arr = matGroupStr.split("---");
			String[] sub = arr[0].split("@");
			String[] main = arr[1].split("@");
			RowX newRow = new RowX(7);
			newRow.setValues(new Object[] { Long.valueOf(sub[0]), sub[1], Long.valueOf(main[0]),
					main[1], 0L, 0L, 0L });
			collector.collect(newRow);
		}
	}
}
