// Stand-in for the platform's kd.bos.algo.ReduceGroupFunction (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

/** Reduces the rows of one group of GroupbyDataSet.reduceGroup into rows of getResultRowMeta(). */
public abstract class ReduceGroupFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    public abstract RowMeta getResultRowMeta();
}
