/*
 * Names the two validation scenarios, each carrying the lowercase string code that getCode
 * returns.
 */
package kd.imc.sim.common.constant;

/**
 * 开票申请单校验场景
 */
public enum ValidTypeEnum {
    /** 接口推送、扫码生成的开票申请单 */
    BILL("bill"),
    /** 直接开票 */
    INVOICE("invoice");

    private final String code;

    ValidTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
