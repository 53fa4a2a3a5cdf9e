/*
 * The result of a business system's check, with no setters: code and message are set only by the
 * constructors. data is set only by the three-argument constructor, which first delegates to the
 * two-argument one.
 */
package kd.imc.bdm.common.openapi;

/**
 * 业务系统校验结果
 */
public class CallbackResponseVo {

    private String code;

    private String message;

    public CallbackResponseVo(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Stays null when the two-argument constructor is used.
     */
    private String data;

    public CallbackResponseVo(String code, String message, String data) {
        this(code, message);
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
