// Stand-in for the host platform's web-API result (kd.bos).
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.errorCode = "0";
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        return fail(message, "1");
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = new ApiResult();
        r.success = false;
        r.message = message;
        r.errorCode = errorCode;
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
