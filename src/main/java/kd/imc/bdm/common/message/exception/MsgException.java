/*
 * A runtime exception that carries an optional error code next to its message; the one-argument
 * form leaves the code null, and errorMsg holds the same text passed to the superclass.
 */
package kd.imc.bdm.common.message.exception;

/**
 * 带错误码的业务异常
 */
public class MsgException extends RuntimeException {

    private final String errorCode;

    private final String errorMsg;

    public MsgException(String errorMsg) {
        this(null, errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
