// Stand-in for the platform's kd.bos.algox.MapFunction (in-memory engine for running this module outside the platform).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Maps each row to one row of getResultRowMeta(); sourceRowMeta is set by DataSetX.map. */
public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;
    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
