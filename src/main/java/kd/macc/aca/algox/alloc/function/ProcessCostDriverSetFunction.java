/*
 * Writes one value into the processcostdriver field of every row in a group. The value is computed
 * from the group's first row by AcaMatAllocHelper.getMatAllocStdCostDriver, using org, manuorg,
 * costcenter, material, matversion, auxpty, 0L and the injected processAllocStandard map. Rows are
 * otherwise passed through unchanged, so the output layout is the input layout.
 */
package kd.macc.aca.algox.alloc.function;

import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProcessCostDriverSetFunction extends GroupReduceFunction{

    private static final long serialVersionUID = 535362364191130911L;
    private final Map<String, String> processAllocStandard;

    public ProcessCostDriverSetFunction(Map<String, String> processAllocStandard){
        this.processAllocStandard = processAllocStandard;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector){
        Iterator<RowX> iterator = iterable.iterator();
        // An empty group emits nothing.
        if(iterator.hasNext()){
            RowX rowX = iterator.next();
            // Only the first row's fields are looked up; later rows get its result even if their
            // own fields differ.
            String processCostDriver =  AcaMatAllocHelper.getMatAllocStdCostDriver(rowX.getLong(sourceRowMeta.getFieldIndex("org")),
                    rowX.getLong(sourceRowMeta.getFieldIndex("manuorg")),
                    rowX.getLong(sourceRowMeta.getFieldIndex("costcenter")),
                    rowX.getLong(sourceRowMeta.getFieldIndex("material")),
                    rowX.getLong(sourceRowMeta.getFieldIndex("matversion")),
                    rowX.getLong(sourceRowMeta.getFieldIndex("auxpty")),
                    0L, processAllocStandard);
            // An empty driver becomes "0" so that Long.valueOf has a number to parse; any other
            // non-numeric string would throw NumberFormatException.
            if(CadEmptyUtils.isEmpty(processCostDriver)){
                processCostDriver = "0";
            }
            rowX.set(sourceRowMeta.getFieldIndex("processcostdriver"), Long.valueOf(processCostDriver));
            collector.collect(rowX);
            // Every remaining row receives the same parsed driver as the first.
            while (iterator.hasNext()){
                rowX = iterator.next();
                rowX.set(sourceRowMeta.getFieldIndex("processcostdriver"), Long.valueOf(processCostDriver));
                collector.collect(rowX);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta(){
        return sourceRowMeta;
    }
}
