// Stand-in for the platform's kd.bos.algox.RunningTimeoutException (in-memory engine for running this module outside the platform).
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
