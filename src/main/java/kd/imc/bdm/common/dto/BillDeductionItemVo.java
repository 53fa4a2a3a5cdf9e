/*
 * Holds one deduction voucher line as a mutable bean. Identifiers and dates are strings, and the
 * two amounts are BigDecimal.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * 差额征税扣除凭证（校验用）
 */
public class BillDeductionItemVo {

    private String evidenceType;

    /**
     * This field and the three identifier fields around it sit side by side, and the bean enforces
     * none of them, so any may be null.
     */
    private String etaxInvoiceNo;

    private String invoiceCode;

    private String invoiceNo;

    private String evidenceNo;

    /**
     * A string with no enforced format; parse it before comparing dates.
     */
    private String invoiceDate;

    /**
     * Compare with compareTo, because BigDecimal.equals also weighs scale and treats 1.0 and 1.00
     * as different.
     */
    private BigDecimal evidenceAmount;

    /**
     * Nothing here checks deduction against evidenceAmount, and both may be null.
     */
    private BigDecimal deduction;

    private String remark;

    public String getEvidenceType() {
        return evidenceType;
    }

    public void setEvidenceType(String evidenceType) {
        this.evidenceType = evidenceType;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getEvidenceNo() {
        return evidenceNo;
    }

    public void setEvidenceNo(String evidenceNo) {
        this.evidenceNo = evidenceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getEvidenceAmount() {
        return evidenceAmount;
    }

    public void setEvidenceAmount(BigDecimal evidenceAmount) {
        this.evidenceAmount = evidenceAmount;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
