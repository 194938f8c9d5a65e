// Stand-in for the platform's kd.bos.algo.FilterFunction (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.io.Serializable;

/** Row predicate for DataSet.filter(FilterFunction). */
public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
