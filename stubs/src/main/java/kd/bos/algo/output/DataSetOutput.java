// Stand-in for the platform's kd.bos.algo.output.DataSetOutput (in-memory engine for running this module outside the platform).
package kd.bos.algo.output;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/** Keeps a pipeline's rows in its JobSession; JobSession.readDataSet(getId()) returns them after commit. */
public class DataSetOutput implements Output {
    private static final long serialVersionUID = 1L;
    private static final AtomicLong SEQ = new AtomicLong();
    private final String id = "dsout-" + SEQ.incrementAndGet();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
