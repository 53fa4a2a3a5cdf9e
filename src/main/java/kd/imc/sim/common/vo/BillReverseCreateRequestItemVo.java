/*
 * Reverse part of a reverse-bill request, held as reverseBill in BillReverseCreateRequestVo. It
 * carries the reverse bill number, the red-invoice reason, applicant and info code, and the
 * cancellation reason. Nothing here ties any field to the request type, so any of them may be set
 * or left null.
 */
package kd.imc.sim.common.vo;

/**
 * 逆向单据的内容：单据编号、红冲原因、申请方、信息表编号、作废原因、备注
 */
public class BillReverseCreateRequestItemVo {

    private String reverseBillNo;

    private String redReason;

    private String applicant;

    /**
     * Code of the red information form, kept as a string.
     */
    private String infoCode;

    private String abolishReason;

    private String invoiceRemark;

    public String getReverseBillNo() {
        return reverseBillNo;
    }

    public void setReverseBillNo(String reverseBillNo) {
        this.reverseBillNo = reverseBillNo;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }

    public String getAbolishReason() {
        return abolishReason;
    }

    public void setAbolishReason(String abolishReason) {
        this.abolishReason = abolishReason;
    }

    public String getInvoiceRemark() {
        return invoiceRemark;
    }

    public void setInvoiceRemark(String invoiceRemark) {
        this.invoiceRemark = invoiceRemark;
    }
}
