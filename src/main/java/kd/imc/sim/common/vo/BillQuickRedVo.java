/*
 * Request body for quickly reversing a bill with a red invoice: bill number, seller organisation
 * code and taxpayer ID, red reason and drawer. Fields are stored as given, with no validation or
 * defaults.
 */
package kd.imc.sim.common.vo;

/**
 * 单据快速红冲请求
 */
public class BillQuickRedVo {

    /**
     * The first three fields match those of BillCancelVo by name and type.
     */
    private String billNo;

    private String orgCode;

    private String sellerTaxpayerId;

    /** 红冲原因 */
    private String redReason;

    /** 开票人 */
    private String drawer;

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

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }
}
