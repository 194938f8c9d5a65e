// Stand-in for the platform's kd.bos.algo.Algo (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Factory of in-memory DataSets; the algo key is only a label. */
public class Algo {
    private static final Map<String, MemDataSet> CACHE = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    /** The rows are copied and their numbers converted to the column types. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        return MemDataSet.fromRows(meta, rows);
    }

    public DataSet createDataSet(Iterable<Object[]> rows, RowMeta meta) {
        return MemDataSet.fromRows(meta, rows.iterator());
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        MemDataSet ds = CACHE.get(cacheId);
        if (ds == null) {
            throw new AlgoException("No cached DataSet under id " + cacheId);
        }
        return new CachedDataSet(ds);
    }

    /**
     * Stand-in only (the platform fills its cache itself): stores a copy of the DataSet's rows and returns the new
     * cache id that getCacheDataSet accepts.
     */
    public static String putCacheDataSet(DataSet ds) {
        MemDataSet m = MemDataSet.of(ds);
        String id = "algocache-" + SEQ.incrementAndGet();
        CACHE.put(id, new MemDataSet(m.getRowMeta(), new ArrayList<>(m.rows())));
        return id;
    }
}
