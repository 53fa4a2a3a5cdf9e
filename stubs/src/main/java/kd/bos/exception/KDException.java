// Stand-in for the host platform's base exception (kd.bos).
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The error code; a business exception raised with a message only has an empty code. */
    public ErrorCode getErrorCode() {
        return new ErrorCode("", getMessage());
    }
}
