/*
 * Emits one check message of type "4" per distinct cost object in a group, stating that the
 * allocation standard total for that cost object is not above zero. The first row seen for each
 * cost object supplies the id, cost center, bill number and cost object number; later rows with
 * the same cost object add nothing. Output rows are costcenter, checktype, msg and id.
 */
package kd.macc.aca.algox.alloc.function;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

public class NonValueConsoleFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 335655444391404122L;

    private static final RowMeta TARGET_ROW_META = new RowMeta(new Field[]{
            new Field("costcenter", DataType.LongType),
            new Field("checktype", DataType.StringType),
            new Field("msg", DataType.StringType),
            new Field("id", DataType.LongType),
    });

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Deduplication is by cost object alone, so rows with different ids or cost centers under
        // one cost object still yield a single message. The set is reset for each group.
        Set<Long> exist = new HashSet<>(16);
        for(RowX rowX : iterable) {
            Long costObjectId = rowX.getLong(sourceRowMeta.getFieldIndex("costobject"));
            String costObjectNumber = rowX.getString(sourceRowMeta.getFieldIndex("costobjectnumber"));
            Long id = rowX.getLong(sourceRowMeta.getFieldIndex("id"));
            Long costCenter = rowX.getLong(sourceRowMeta.getFieldIndex("costcenter"));
            String billNo = rowX.getString(sourceRowMeta.getFieldIndex("billno"));
            if(! exist.contains(costObjectId)) {
                collector.collect(getRowX(id, costCenter,
                        String.format(ResManager.loadKDString("单据编号“%1$s”：所属成本核算对象%2$s，分配标准值总数小于或等于0。", "NonValueConsoleFunction_0","macc-aca-algox"),
                                billNo, costObjectNumber)));
            }
            exist.add(costObjectId);
        }
    }

    private RowX getRowX(Long id, Long costCenter, String msg) {
        // Positions must follow TARGET_ROW_META: cost center, check type, message, id.
        RowX row = new RowX(4);
        row.set(0, costCenter);
        row.set(1, "4");
        row.set(2, msg);
        row.set(3, id);
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return TARGET_ROW_META;
    }
}
