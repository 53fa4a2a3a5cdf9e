/*
 * Holds the query for downloading a list of fully digital red confirmation bills: organisation,
 * seller tax number, an identity value, a date range, a bill number, paging and an account. It is
 * a plain mutable bean, and nothing here validates the fields or gives them defaults.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 数电红字确认单列表下载请求
 */
public class AllEleRedConfirmDownLoadRequestDTO {

    /**
     * request_path keeps its underscored name, and its accessors follow it as getRequest_path and
     * setRequest_path, unlike the camel-case fields below.
     */
    private String request_path;
    private Long orgId;
    private String salerTaxNo;
    private String identity;
    private String startDate;
    private String endDate;
    private String redConfirmBillNo;
    /**
     * page and pageSize are primitive ints, so an unset value reads as 0 rather than null, and a
     * caller that never sets them sends 0.
     */
    private int page;
    private int pageSize;
    private String account;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
