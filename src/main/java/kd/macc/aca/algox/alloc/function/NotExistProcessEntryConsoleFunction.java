/*
 * Turns grouped allocation rows into console check messages, one per distinct cost object, id and
 * cost center whose entry id is listed under that row's id in the injected processIdNotExist map.
 * reduce reads each input row by field name through sourceRowMeta, filters it against the map and
 * drops repeats with a set that lives for one call. It then emits four-column rows, built by
 * getRowX in the layout that TARGET_ROW_META declares.
 */
package kd.macc.aca.algox.alloc.function;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 处理工序分配时，给出控制台提示在工序结构里面找不到工艺路线上指定的工序号
 */
public class NotExistProcessEntryConsoleFunction extends GroupReduceFunction {


    /**
     * The column order here must match the indexes getRowX writes: 0 costcenter, 1 checktype, 2
     * msg, 3 id.
     */
    private static final RowMeta TARGET_ROW_META =
            new RowMeta(new Field[]{new Field("costcenter", DataType.LongType), new Field("checktype", DataType.StringType),
                    new Field("msg", DataType.StringType), new Field("id", DataType.LongType)});


    /**
     * Keyed by the row's id field; each value holds the entry ids to report for that id. It is
     * only read, and the same map serves every group.
     */
    private final Map<Long, Set<Long>> processIdNotExist;

    public NotExistProcessEntryConsoleFunction(Map<Long, Set<Long>> processIdNotExist) {
        this.processIdNotExist = processIdNotExist;
    }


    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Keys take the form costObjectId@id@costCenter, so two listed entry ids under the same
        // cost object, id and cost center give one message; the set is new for each group.
        Set<String> exist = new HashSet<>(16);
        for (RowX rowX : iterable) {
            Long id = rowX.getLong(sourceRowMeta.getFieldIndex("id"));
            Long costCenter = rowX.getLong(sourceRowMeta.getFieldIndex("costcenter"));
            Long entryId = rowX.getLong(sourceRowMeta.getFieldIndex("entryid"));
            String billNo = rowX.getString(sourceRowMeta.getFieldIndex("billno"));
            String costObjectNumber = rowX.getString(sourceRowMeta.getFieldIndex("costobjectnumber"));
            String costObjectId = rowX.getString(sourceRowMeta.getFieldIndex("costobject"));
            Set<Long> entrySet = processIdNotExist.get(id);
            // When the id has no set, or an empty one, reduce returns at once, so the rows after
            // it in the same group are not checked either.
            if (CadEmptyUtils.isEmpty(entrySet)) {
                return;
            }
            if (!entrySet.contains(entryId)) {
                continue;
            }
            if (exist.contains(costObjectId + "@" + id + "@" + costCenter)) {
                continue;
            }
            exist.add(costObjectId + "@" + id + "@" + costCenter);
            collector
                    .collect(getRowX(id, costCenter,
                            String.format(ResManager.loadKDString("%1$s中的成本核算对象%2$s对应工序信息不存在。", "NotExistProcessEntryConsoleFunction_0", "macc-aca-algox", new Object[0]), billNo, costObjectNumber)));
        }
    }

    private RowX getRowX(Long id, Long costCenter, String msg) {
        RowX rowX = new RowX(4);
        rowX.set(0, costCenter);
        // The check type is always the fixed string "6".
        rowX.set(1, "6");
        rowX.set(2, msg);
        rowX.set(3, id);
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return TARGET_ROW_META;
    }
}
