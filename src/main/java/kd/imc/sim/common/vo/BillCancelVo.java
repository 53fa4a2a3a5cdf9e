/*
 * Request body for cancelling a bill: the bill number, the seller as organisation code and
 * taxpayer ID, and who cancels and why. It has plain getters and setters with no checks, so any
 * field may be null.
 */
package kd.imc.sim.common.vo;

/**
 * 单据作废请求
 */
public class BillCancelVo {

    /**
     * Identifies the bill to cancel, though the class does not require it to be set.
     */
    private String billNo;

    private String orgCode;

    private String sellerTaxpayerId;

    /** 作废人 */
    private String canceler;

    /** 作废原因 */
    private String abolishReason;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getCanceler() {
        return canceler;
    }

    public void setCanceler(String canceler) {
        this.canceler = canceler;
    }

    public String getAbolishReason() {
        return abolishReason;
    }

    public void setAbolishReason(String abolishReason) {
        this.abolishReason = abolishReason;
    }
}
