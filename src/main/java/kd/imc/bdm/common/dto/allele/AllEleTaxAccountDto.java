/*
 * One tax bureau account entry: the account, its type, whether it is the default and enabled, and
 * its default business. Each is held as a string.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 电子税局账号信息
 */
public class AllEleTaxAccountDto {

    /** 电子税局账号（电子税局返回时为加密串） */
    private String etaxAccount;

    /** 账号类型 */
    private String etaxAccountType;

    /** 是否默认账号 */
    private String defaultFlag;

    /** 默认业务，0 为无 */
    private String defaultType;

    /** 是否启用 */
    private String isEnable;

    /**
     * May hold the encrypted form, so it should not be compared with a plain account number unless
     * both are known to be in the same form.
     */
    public String getEtaxAccount() {
        return etaxAccount;
    }

    public void setEtaxAccount(String etaxAccount) {
        this.etaxAccount = etaxAccount;
    }

    public String getEtaxAccountType() {
        return etaxAccountType;
    }

    public void setEtaxAccountType(String etaxAccountType) {
        this.etaxAccountType = etaxAccountType;
    }

    public String getDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(String defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    /**
     * "0" means no default business. Every flag in this class is a string, so test it with equals,
     * not ==.
     */
    public String getDefaultType() {
        return defaultType;
    }

    public void setDefaultType(String defaultType) {
        this.defaultType = defaultType;
    }

    public String getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(String isEnable) {
        this.isEnable = isEnable;
    }
}
