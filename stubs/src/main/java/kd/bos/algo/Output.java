// Stand-in for the platform's output type of DataSetX.output (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.io.Serializable;

/** A sink of a DataSetX pipeline: DataSetOutput or IgnoreOutput. */
public interface Output extends Serializable {
}
