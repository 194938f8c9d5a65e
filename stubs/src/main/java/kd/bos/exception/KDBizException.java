// Stand-in for the platform's kd.bos.exception.KDBizException (unchecked business exception with an error code).
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode("bos.bizException");
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The code of a business exception. */
    public static class ErrorCode {
        private final String code;

        public ErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
