// Stand-in for the platform's cached DataSet handle returned by Algo.getCacheDataSet (in-memory engine for running this module outside the platform).
package kd.bos.algo;

/** A DataSet kept under a cache id; toDataSet gives a fresh DataSet over its rows. */
public class CachedDataSet {
    private final MemDataSet data;

    CachedDataSet(MemDataSet data) {
        this.data = data;
    }

    public DataSet toDataSet(Algo algo, boolean autoClose) {
        return data.copy();
    }
}
