// Stand-in for the platform's kd.bos.algox.CommitTimeoutException (in-memory engine for running this module outside the platform).
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
