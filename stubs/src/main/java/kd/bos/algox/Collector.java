// Stand-in for the platform's kd.bos.algox.Collector (in-memory engine for running this module outside the platform).
package kd.bos.algox;

/** Receives the rows a GroupReduceFunction emits; each row is copied when collected. */
public interface Collector {
    void collect(RowX row);
}
