/*
 * Pairs each delivery push status with a string code, from "0" for none through "3" for part,
 * exposed by getCode.
 */
package kd.imc.bdm.common.enums;

/**
 * 发票交付（邮件、短信）推送状态
 */
public enum PushStatusEnum {

    /** 未推送 */
    none("0"),
    /** 推送成功 */
    success("1"),
    /** 推送失败 */
    failed("2"),
    /** 部分成功 */
    part("3");

    private final String code;

    PushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
