/*
 * Result of a login check: the login type, whether face authentication is needed, the page to log
 * in on, the account type, and the company name and tax number it belongs to.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电电子税局登录检测结果
 */
public class AllEleLoginResponseDTO {

    /** 登录方式，见 AllEleLonType */
    private Integer loginType;

    /** 是否需要身份认证（刷脸） */
    private Boolean needAuth;

    /** 登录页面地址 */
    private String loginWebUrl;

    /** 账号类型，-1 为无可用账号 */
    private Integer etaxAccountType;

    private String companyName;

    private String taxNo;

    public Integer getLoginType() {
        return loginType;
    }

    public void setLoginType(Integer loginType) {
        this.loginType = loginType;
    }

    /**
     * A boxed Boolean that may be null. Test it with Boolean.TRUE.equals rather than unboxing it
     * in a condition.
     */
    public Boolean getNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(Boolean needAuth) {
        this.needAuth = needAuth;
    }

    public String getLoginWebUrl() {
        return loginWebUrl;
    }

    public void setLoginWebUrl(String loginWebUrl) {
        this.loginWebUrl = loginWebUrl;
    }

    /**
     * An Integer, so a missing value is null rather than -1. Check for null before comparing with
     * -1.
     */
    public Integer getEtaxAccountType() {
        return etaxAccountType;
    }

    public void setEtaxAccountType(Integer etaxAccountType) {
        this.etaxAccountType = etaxAccountType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Kept beside companyName so the caller can see which taxpayer the login result refers to.
     */
    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }
}
