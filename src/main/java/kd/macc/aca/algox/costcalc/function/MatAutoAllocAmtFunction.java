/*
 * Runs material auto-allocation one group at a time: reduce gathers the group's bill ids and its
 * batch number, then passes them with the shared args and the total batch count to
 * ActCalcHelper.batchDealMatAlloc. All work happens inside that helper call. No rows are ever
 * collected, so the result meta just mirrors the source.
 */
package kd.macc.aca.algox.costcalc.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;

/**
 * Parallel form of the material auto-allocation: each group (rows id, groupId) is one batch of
 * non-merged material allocation bills, whose cost-center amounts are filled in by
 * ActCalcHelper.batchDealMatAlloc. Emits nothing.
 */
public class MatAutoAllocAmtFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final ActCostCalcArgs args;
    private final int totalBatch;

    public MatAutoAllocAmtFunction(ActCostCalcArgs args, int totalBatch) {
        this.args = args;
        this.totalBatch = totalBatch;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector out) {
        int idIdx = sourceRowMeta.getFieldIndex("id");
        int groupIdx = sourceRowMeta.getFieldIndex("groupId");
        List<Long> matAllocIds = new ArrayList<>(1024);
        int batch = 0;
        for (RowX row : rows) {
            matAllocIds.add(row.getLong(idIdx));
            // Only the groupId of the last row read is kept, so all rows of one group must share
            // the same groupId.
            batch = row.getInteger(groupIdx);
        }
        // An empty group never calls the helper.
        if (!matAllocIds.isEmpty()) {
            ActCalcHelper.batchDealMatAlloc(args, matAllocIds, batch, totalBatch);
        }
    }
}
