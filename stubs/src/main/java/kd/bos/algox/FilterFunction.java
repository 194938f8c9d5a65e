// Stand-in for the platform's kd.bos.algox.FilterFunction (in-memory engine for running this module outside the platform).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Row predicate of DataSetX.filter(FilterFunction); sourceRowMeta is set by the engine. */
public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;
    protected RowMeta sourceRowMeta;

    public abstract boolean test(RowX row);
}
