/*
 * Passes on only the first row of each group, unchanged, keeping the input row layout.
 */
package kd.macc.aca.algox.costtranfer;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 完工结转 - 每组只取第一行
 */
public class FinishCostTranFerColOneFunction extends GroupReduceFunction {

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector cols) {
        int i = 1;
        // The first pass collects the row and breaks, so later rows are never read and an empty
        // group emits nothing.
        for (RowX row: rows) {
            if (i == 1) {
                cols.collect(row);
                break;
            }
        }
    }


}
