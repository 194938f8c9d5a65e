/*
 * Rewrites each row in place and returns it with the input layout. When mainCostObjectId is
 * non-null and non-zero, costobject and material take the values of mainCostObjectId and
 * mainMaterial; otherwise the row passes through unchanged.
 */
package kd.macc.aca.algox.alloc.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 存在主产品成本对象时，将行的成本对象和物料替换为主产品的成本对象和物料
 */
public class JoinSide2MainCostObjectMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    @Override
    public RowX map(RowX rowX) {
        Long mainCostObjectId = rowX.getLong(getSourceRowMeta().getFieldIndex("mainCostObjectId"));
        Long mainMaterial = rowX.getLong(getSourceRowMeta().getFieldIndex("mainMaterial"));
        // Material is overwritten whenever the cost object is, even if mainMaterial is null.
        if(mainCostObjectId != null && mainCostObjectId != 0L) {
            rowX.set(getSourceRowMeta().getFieldIndex("costobject"), mainCostObjectId);
            rowX.set(getSourceRowMeta().getFieldIndex("material"), mainMaterial);
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
