/*
 * Base class for request DTOs of the fully digital interface. Subclasses add their own fields on
 * top of the request path and the tax bureau account.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电接口请求的公共部分：请求路径与电子税局账号
 */
public class AllEleRequestDTO {

    private String request_path;

    private String account;

    /**
     * Bean-style mapping derives the property name request_path, underscore included, from these
     * accessor names.
     */
    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
