/*
 * Enumerates result codes. getCode returns the four-digit text that isSuccess compares platform
 * answers against, where "0000" means success.
 */
package kd.imc.bdm.common.message.constant;

/**
 * 消息及开票平台返回的处理结果类型。SUCCESS 与开放接口的成功码相同（"0000"），
 * 平台应答、消息服务应答和本模块的处理结果都按它判断是否成功；其余编码与 ApiErrCodeEnum 的编码不重复。
 */
public enum ErrorType {

    //成功
    SUCCESS("0000"),

    //处理失败
    FAIL("0001"),

    //处理异常，异常未带错误码时使用
    EXCEPTION("0002"),

    //RPA确认状态异常，返回数据仍需加密返回
    RPA_CONFIRM_STATUS_ERROR("0003");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
