/*
 * Two delivery-check modes, kept as the string codes "0" and "1".
 */
package kd.imc.bdm.common.constant;

/**
 * 电子票交付校验方式（组织的消息授权设置）
 */
public enum CheckPhoneEnum {

    /** 默认：邮箱、手机号不能都为空 */
    DEFAULT("0"),
    /** 不校验 */
    NONE("1");

    private final String code;

    CheckPhoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
