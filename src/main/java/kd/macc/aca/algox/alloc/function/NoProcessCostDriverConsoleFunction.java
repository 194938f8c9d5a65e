/*
 * Builds check messages for one group of rows, output as costcenter, check type "7", localized
 * message and id. Rows whose costobject is not a key of the supplied map are skipped. The rest
 * emit one message per distinct combination of cost object, id and cost center, filled with that
 * row's bill number and cost object number. The duplicate check is reset for each group, so the
 * same combination in two groups yields two messages.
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

public class NoProcessCostDriverConsoleFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 335655444391404122L;

    private static final RowMeta TARGET_ROW_META = new RowMeta(new Field[]{
            new Field("costcenter", DataType.LongType),
            new Field("checktype", DataType.StringType),
            new Field("msg", DataType.StringType),
            new Field("id", DataType.LongType),
    });

    /**
     * Only the key set is read here; the process id sets in the values are not used.
     */
    private final Map<Long,Set<Long>> costObjectAndProcessIdInProcessStructure;

    public NoProcessCostDriverConsoleFunction(Map<Long,Set<Long>> costObjectAndProcessIdInProcessStructure) {
        this.costObjectAndProcessIdInProcessStructure = costObjectAndProcessIdInProcessStructure;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Set<String> exist = new HashSet<>(16);
        for(RowX rowX : iterable) {
            Long costObjectId = rowX.getLong(sourceRowMeta.getFieldIndex("costobject"));
            String costObjectNumber = rowX.getString(sourceRowMeta.getFieldIndex("costobjectnumber"));
            if(! costObjectAndProcessIdInProcessStructure.containsKey(costObjectId)) {
                continue;
            }
            Long id = rowX.getLong(sourceRowMeta.getFieldIndex("id"));
            Long costCenter = rowX.getLong(sourceRowMeta.getFieldIndex("costcenter"));
            String billNo = rowX.getString(sourceRowMeta.getFieldIndex("billno"));
            // The key joins the three ids with @, for example 5@9@3; a null id appears as "null".
            // A repeat of a key within the group emits nothing.
            if(! exist.contains(costObjectId+"@"+id+"@"+costCenter)) {
                exist.add(costObjectId+"@"+id+"@"+costCenter);
                collector.collect(getRowX(id, costCenter,
                        String.format(ResManager.loadKDString("%1$s中的成本核算对象%2$s对应工序信息不存在。","NoProcessCostDriverConsoleFunction_0","macc-aca-algox"),
                                billNo, costObjectNumber)));
            }
        }
    }

    private RowX getRowX(Long id, Long costCenter, String msg) {
        // Positions must follow TARGET_ROW_META: cost center, check type, message, id.
        RowX row = new RowX(4);
        row.set(0, costCenter);
        row.set(1, "7");
        row.set(2, msg);
        row.set(3, id);
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return TARGET_ROW_META;
    }
}
