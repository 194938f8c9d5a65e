// Stand-in for the platform's kd.bos.algo.util.Tuple2 (in-memory engine for running this module outside the platform).
package kd.bos.algo.util;

import java.io.Serializable;

/** A plain pair. */
public class Tuple2<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final A t1;
    public final B t2;

    public Tuple2(A t1, B t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
}
