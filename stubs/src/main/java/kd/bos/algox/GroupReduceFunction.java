// Stand-in for the platform's kd.bos.algox.GroupReduceFunction (in-memory engine for running this module outside the platform).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Reduces all rows of one group. The engine sets sourceRowMeta (the input's RowMeta) when the function is handed to
 * reduceGroup, before asking getResultRowMeta(); collected rows are positional against getResultRowMeta().
 */
public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;
    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
