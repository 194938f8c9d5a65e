// Stand-in for the platform's kd.bos.exception.KDBizException (unchecked business exception with an error code).
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode("bos.bizException", message);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The code and message of a business exception. */
    public static class ErrorCode {
        private final String code;
        private final String message;

        public ErrorCode(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
