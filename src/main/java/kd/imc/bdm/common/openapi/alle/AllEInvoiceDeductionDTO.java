/*
 * Describes one deduction voucher used in difference taxation. It holds voucher type and
 * identifiers, issue date, total and deducted amounts, and a remark. Each field has a plain getter
 * and setter, and every field except invoiceDate carries a dynamicFiled key.
 */
package kd.imc.bdm.common.openapi.alle;

import java.math.BigDecimal;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 数电差额征税扣除凭证
 */
public class AllEInvoiceDeductionDTO {

    /** 凭证类型 */
    @BeanFieldAnnotation(dynamicFiled = "evidencetype")
    private String evidenceType;

    /** 数电票号码 */
    @BeanFieldAnnotation(dynamicFiled = "etaxinvoiceno")
    private String etaxInvoiceNo;

    /** 发票代码 */
    @BeanFieldAnnotation(dynamicFiled = "invoicecode")
    private String invoiceCode;

    /** 发票号码 */
    @BeanFieldAnnotation(dynamicFiled = "invoiceno")
    private String invoiceNo;

    /** 凭证号码 */
    @BeanFieldAnnotation(dynamicFiled = "evidenceno")
    private String evidenceNo;

    /** 开具日期 */
    private String invoiceDate;

    /** 凭证合计金额 */
    @BeanFieldAnnotation(dynamicFiled = "evidenceamount")
    private BigDecimal evidenceAmount;

    /** 本次扣除金额 */
    @BeanFieldAnnotation(dynamicFiled = "deduction")
    private BigDecimal deduction;

    /** 备注 */
    @BeanFieldAnnotation(dynamicFiled = "remark")
    private String remark;

    /**
     * The voucher type is a free string, so no code here makes the other identifiers depend on it.
     */
    public String getEvidenceType() {
        return evidenceType;
    }

    public void setEvidenceType(String evidenceType) {
        this.evidenceType = evidenceType;
    }

    /**
     * etaxInvoiceNo and the invoiceCode and invoiceNo pair are separate fields. This class neither
     * requires one form nor chooses between them.
     */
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

    /**
     * evidenceNo is a further independent identifier, stored without any check against the invoice
     * numbers.
     */
    public String getEvidenceNo() {
        return evidenceNo;
    }

    public void setEvidenceNo(String evidenceNo) {
        this.evidenceNo = evidenceNo;
    }

    /**
     * invoiceDate carries no key, unlike its neighbours, and is a String with no format check.
     */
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

    /**
     * Both amounts default to null and are not compared. For a voucher total of 500.00, a
     * deduction of 600.00 is stored just the same.
     */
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
