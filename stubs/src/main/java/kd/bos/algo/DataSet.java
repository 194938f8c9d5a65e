// Stand-in for the platform's kd.bos.algo.DataSet (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.util.Iterator;

/**
 * A set of rows under a RowMeta. It is Iterable and an Iterator at once: iterator(), hasNext() and next() share one
 * cursor. The operations always work on all rows and leave this DataSet as it is.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet filter(String expr);

    DataSet filter(FilterFunction fn);

    /** Comma list of select items (split at top-level commas only). */
    DataSet select(String items);

    DataSet select(String[] items);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet addNullField(String... names);

    DataSet removeFields(String... names);

    GroupbyDataSet groupBy(String[] keys);

    GroupbyDataSet groupBy();

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    DataSet union(DataSet... others);

    DataSet distinct();

    DataSet orderBy(String[] items);

    /** {@code select <items> [group by <names>]} over this DataSet (no FROM). */
    DataSet executeSql(String sql);

    DataSet copy();

    boolean isEmpty();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    void print(boolean all);
}
