// Stand-in for the platform's kd.bos.algo.output.IgnoreOutput (in-memory engine for running this module outside the platform).
package kd.bos.algo.output;

import kd.bos.algo.Output;

/** Runs a pipeline for its side effects only and drops the rows. */
public class IgnoreOutput implements Output {
    private static final long serialVersionUID = 1L;
}
