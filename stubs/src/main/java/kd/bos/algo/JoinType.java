// Stand-in for the platform's kd.bos.algo.JoinType (in-memory engine for running this module outside the platform).
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
