// Stand-in for the platform's kd.bos.algo.AlgoContext (in-memory engine for running this module outside the platform).
package kd.bos.algo;

/** A plain handle: the in-memory engine holds no resources per context. */
public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
        // nothing to release
    }
}
