// Stand-in for the platform's kd.bos.algo.AlgoException (in-memory engine for running this module outside the platform).
package kd.bos.algo;

/** Engine failure; wraps an exception thrown by a user function and keeps it as the cause. */
public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
