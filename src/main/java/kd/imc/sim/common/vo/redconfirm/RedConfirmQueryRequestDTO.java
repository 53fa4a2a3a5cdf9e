/*
 * Query bean for red confirmation forms. It holds the querying taxpayer and organisation,
 * identifiers for a single form, the seller, an identity, an entry-date range, paging values and
 * an account. Nothing here checks which combination is filled or whether the values agree, so a
 * request can carry both single-form identifiers and range filters at once.
 */
package kd.imc.sim.common.vo.redconfirm;

/**
 * 红字确认单查询请求：按编号查询单张，或按购销身份和录入日期范围分页查询
 */
public class RedConfirmQueryRequestDTO {

    private String taxpayerId;
    private String orgCode;
    /**
     * Three separate identifiers: the red information form number, the red confirmation form
     * number and a government-side uuid. None of them is derived from another here.
     */
    private String redInfoBillNo;
    private String redConfirmBillNo;
    private String govRedConfirmBillUuid;
    private String sellerTaxpayerId;
    private String identity;
    /**
     * The dates are raw strings. Their format and the order of start and end are not checked.
     */
    private String startDate;
    private String endDate;
    /**
     * page and pageSize are primitive ints and read 0 when never set, which cannot be told apart
     * from an explicit 0.
     */
    private int page;
    private int pageSize;
    private String account;

    public String getTaxpayerId() {
        return taxpayerId;
    }

    public void setTaxpayerId(String taxpayerId) {
        this.taxpayerId = taxpayerId;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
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
