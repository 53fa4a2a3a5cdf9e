/*
 * Pairs each connected system's code with a display label, one constant per system and site. No
 * lookup by code is defined, so callers compare against getCode themselves.
 */
package kd.imc.sim.common.constant;

/**
 * 账单中心对接的业务系统编码（sim_isomerism_bill_data.system_code）
 */
public enum BillCenterSystemEnum {

    /** 票务系统（嘉华）-广州 */
    SYSTEM_GALA_GZPW("GALA_GZPW", "票务系统（嘉华）-广州"),
    /** 票务系统（嘉华）-珠海 */
    SYSTEM_GALA_ZHPW("GALA_ZHPW", "票务系统（嘉华）-珠海"),
    /** 新票务税务系统 */
    SYSTEM_NEW_TAX("NEW_TAX", "新票务税务系统"),
    /** 新票务系统-广州 */
    SYSTEM_NEW_GZPWN("NEW_GZPWN", "新票务系统-广州"),
    /** 新票务系统-珠海 */
    SYSTEM_NEW_ZHPWN("NEW_ZHPWN", "新票务系统-珠海"),
    /** 停车系统（捷顺）-广州 */
    SYSTEM_JIE_SHUN_GZPK("JIESHUN_GZPK", "停车系统（捷顺）-广州"),
    /** 停车系统（捷顺）-珠海 */
    SYSTEM_JIE_SHUN_ZHPK("JIESHUN_ZHPK", "停车系统（捷顺）-珠海");

    /**
     * code is the exact string stored as system_code, and it need not match the constant name.
     * SYSTEM_JIE_SHUN_GZPK, for instance, holds JIESHUN_GZPK.
     */
    private final String code;

    private final String description;

    BillCenterSystemEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
