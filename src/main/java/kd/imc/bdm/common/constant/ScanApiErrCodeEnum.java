/*
 * A separate one-constant error enum. Its 5000 sits just below ApiErrCodeEnum's 5001 to 5004, but
 * the two types cannot share a variable.
 */
package kd.imc.bdm.common.constant;

/**
 * 扫码开票接口错误码
 */
public enum ScanApiErrCodeEnum {

    //扫码开票通用错误
    ERROR("5000", "扫码开票失败，请稍后重试。");

    private final String code;
    private final String msg;

    ScanApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
