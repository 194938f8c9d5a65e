// Stand-in for the platform's kd.bos.algo.Input (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.io.Serializable;

/** A source of rows for JobSession.fromInput: DataSetInput or OrmInput. */
public interface Input extends Serializable {
}
