/*
 * Extends BillDetailVo with the fields of the newer push format: line details, tax coding,
 * amounts, original invoice data and red confirmation references. Each field is a plain nullable
 * property behind a getter and setter, with no checks or derived values.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * 新格式推送报文的明细行。与老格式同名的属性继承自 BillDetailVo。
 */
public class BillDetailNewVo extends BillDetailVo {

    /** 行号 */
    private Integer lineid;

    /** 商品描述 */
    private String goodsDiscript;

    /** 商品描述编码 */
    private String goodsDiscriptCode;

    /** 税收分类编码 */
    private String taxCode;

    /** 行金额 */
    private BigDecimal lineAmount;

    /** 免税类型 */
    private String taxFreeType;

    /** 原发票代码 */
    private String originalInvoiceCode;

    /** 原发票号码 */
    private String originalInvoiceNo;

    /** 原发票日期 */
    private String originalInvoiceDate;

    /** 原发票种类 */
    private String originalInvoiceType;

    /** 红冲原因 */
    private String redReason;

    /** 申请方 */
    private String applicant;

    /** 红字确认单编号 */
    private String redConfirmNo;

    /** 红字确认单 uuid */
    private String redConfirmUUID;

    /** 红字确认单日期 */
    private String redConfirmDate;

    /**
     * An Integer, not an int, so an absent line number is null rather than 0; unboxing that null
     * throws NullPointerException.
     */
    public Integer getLineid() {
        return lineid;
    }

    public void setLineid(Integer lineid) {
        this.lineid = lineid;
    }

    public String getGoodsDiscript() {
        return goodsDiscript;
    }

    public void setGoodsDiscript(String goodsDiscript) {
        this.goodsDiscript = goodsDiscript;
    }

    public String getGoodsDiscriptCode() {
        return goodsDiscriptCode;
    }

    public void setGoodsDiscriptCode(String goodsDiscriptCode) {
        this.goodsDiscriptCode = goodsDiscriptCode;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    /**
     * Compare with compareTo, because equals treats 100 and 100.00 as different.
     */
    public BigDecimal getLineAmount() {
        return lineAmount;
    }

    public void setLineAmount(BigDecimal lineAmount) {
        this.lineAmount = lineAmount;
    }

    public String getTaxFreeType() {
        return taxFreeType;
    }

    public void setTaxFreeType(String taxFreeType) {
        this.taxFreeType = taxFreeType;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    /**
     * Dates are strings with no enforced format.
     */
    public String getOriginalInvoiceDate() {
        return originalInvoiceDate;
    }

    public void setOriginalInvoiceDate(String originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }

    /**
     * May hold a new-format kind code. InvoiceTypeNewEnum.getInvoiceTypeOldCode turns "08" into
     * "028" and leaves system codes unchanged.
     */
    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    /**
     * RedReasonEnum defines the codes "1" to "4", but this getter and setter accept any string.
     */
    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    /**
     * RedInfoConstant.ApplicantEnum defines the codes "0" to "2"; no link to them is enforced
     * here.
     */
    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    /**
     * The red confirmation's number, uuid and date are three separate strings, and nothing keeps
     * them consistent.
     */
    public String getRedConfirmNo() {
        return redConfirmNo;
    }

    public void setRedConfirmNo(String redConfirmNo) {
        this.redConfirmNo = redConfirmNo;
    }

    public String getRedConfirmUUID() {
        return redConfirmUUID;
    }

    public void setRedConfirmUUID(String redConfirmUUID) {
        this.redConfirmUUID = redConfirmUUID;
    }

    public String getRedConfirmDate() {
        return redConfirmDate;
    }

    public void setRedConfirmDate(String redConfirmDate) {
        this.redConfirmDate = redConfirmDate;
    }
}
