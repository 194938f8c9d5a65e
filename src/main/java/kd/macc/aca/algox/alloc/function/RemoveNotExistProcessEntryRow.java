/*
 * Filters each group down to the rows whose processentryid appears in the set the injected map
 * holds for the group's cost object. The set is looked up once, from the first row's costobject,
 * and every row is tested against that same set. Rows that are kept pass through unchanged in the
 * input layout.
 */
package kd.macc.aca.algox.alloc.function;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class RemoveNotExistProcessEntryRow
        extends GroupReduceFunction{

    private static final long serialVersionUID = 353562369142241022L;
    /**
     * Keyed by cost object id; each value holds the process entry ids found in that cost object's
     * process structure.
     */
    private final HashMap<Long, Set<Long>> costObjectAndProcessIdInProcessStructure;

    public RemoveNotExistProcessEntryRow(HashMap<Long, Set<Long>> costObjectAndProcessIdInProcessStructure){
        this.costObjectAndProcessIdInProcessStructure = costObjectAndProcessIdInProcessStructure;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector){
        Iterator<RowX> iterator = iterable.iterator();
        if(iterator.hasNext()){
            RowX rowX = iterator.next();
            Long costObject = rowX.getLong(sourceRowMeta.getFieldIndex("costobject"));
            Set<Long> existProcessId = costObjectAndProcessIdInProcessStructure.get(costObject);
            // When the cost object has no set, or an empty one, the whole group is dropped.
            if(CadEmptyUtils.isEmpty(existProcessId)){
                return;
            }
            // rows whose process id is not in the process structure are dropped
            Long processEntryId = rowX.getLong(sourceRowMeta.getFieldIndex("processentryid"));
            if(existProcessId.contains(processEntryId)){
                collector.collect(rowX);
            }
            // Later rows reuse the first row's set, so a row in the same group with a different
            // costobject is still checked against that set.
            while (iterator.hasNext()){
                rowX = iterator.next();
                processEntryId = rowX.getLong(sourceRowMeta.getFieldIndex("processentryid"));
                if(existProcessId.contains(processEntryId)){
                    collector.collect(rowX);
                }
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta(){
        return sourceRowMeta;
    }
}
