/*
 * Reissue part of a reverse-bill request, held as reIssueBill in BillReverseCreateRequestVo. It
 * names the bill to reissue and carries replacement buyer details and a remark. All are plain
 * strings set as given, and nothing here checks formats, lengths or which fields are present.
 */
package kd.imc.sim.common.vo;

/**
 * 重开单据的内容：单据编号，以及要改的购方信息和备注
 */
public class BillReIssueCreateRequestItemVo {

    /**
     * Bill number of the reissue bill, kept apart from the original invoice code and number held
     * on BillReverseCreateRequestVo.
     */
    private String reIssueBillNo;

    private String buyerName;

    private String buyerTaxpayerId;

    private String buyerAddress;

    private String buyerBank;

    /**
     * Email and phone are separate fields, both free text.
     */
    private String buyerEmail;

    private String buyerPhone;

    /**
     * Remark for the reissued invoice; no length limit is applied here.
     */
    private String invoiceRemark;

    public String getReIssueBillNo() {
        return reIssueBillNo;
    }

    public void setReIssueBillNo(String reIssueBillNo) {
        this.reIssueBillNo = reIssueBillNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerBank() {
        return buyerBank;
    }

    public void setBuyerBank(String buyerBank) {
        this.buyerBank = buyerBank;
    }

    public String getBuyerEmail() {
        return buyerEmail;
    }

    public void setBuyerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
    }

    public String getBuyerPhone() {
        return buyerPhone;
    }

    public void setBuyerPhone(String buyerPhone) {
        this.buyerPhone = buyerPhone;
    }

    public String getInvoiceRemark() {
        return invoiceRemark;
    }

    public void setInvoiceRemark(String invoiceRemark) {
        this.invoiceRemark = invoiceRemark;
    }
}
