/*
 * Login check request. It adds a long-link name and an auth flag to the path and account inherited
 * from AllEleRequestDTO.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电电子税局登录检测请求
 */
public class AllEleLoginRequestDTO extends AllEleRequestDTO {

    /** 长连接名称 */
    private String longLinkName;

    /** 是否同时检测身份认证状态 */
    private Boolean checkAuth;

    public String getLongLinkName() {
        return longLinkName;
    }

    public void setLongLinkName(String longLinkName) {
        this.longLinkName = longLinkName;
    }

    /**
     * A boxed Boolean, so null is possible and differs from false. Unboxing a null here throws.
     */
    public Boolean getCheckAuth() {
        return checkAuth;
    }

    public void setCheckAuth(Boolean checkAuth) {
        this.checkAuth = checkAuth;
    }
}
