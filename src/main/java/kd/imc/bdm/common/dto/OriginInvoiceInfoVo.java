/*
 * Carries the original-invoice block of a red-letter push message. It holds the reversed invoice's
 * code, number, fully digital number, type and date, the red confirmation form's number and date,
 * and the reason and applicant. Every value is a plain string that this class neither parses nor
 * checks.
 */
package kd.imc.bdm.common.dto;

/**
 * 新格式推送报文的原发票信息（红字业务）。
 */
public class OriginInvoiceInfoVo {

    /** 原发票代码 */
    private String originalInvoiceCode;

    /** 原发票号码 */
    private String originalInvoiceNo;

    /** 原数电发票号码 */
    private String originalEtaxInvoiceNo;

    /** 原发票种类（新编码） */
    private String originalInvoiceType;

    /** 原发票开票日期 */
    private String originalInvoiceDate;

    /** 红字确认单编号 */
    private String redConfirmNo;

    /** 红字确认单日期 */
    private String redConfirmDate;

    /** 红冲原因 */
    private String redReason;

    /** 申请方 */
    private String applicant;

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
     * Kept as its own field next to originalInvoiceCode and originalInvoiceNo. This class does not
     * fill one from the others, so each must be set on its own.
     */
    public String getOriginalEtaxInvoiceNo() {
        return originalEtaxInvoiceNo;
    }

    public void setOriginalEtaxInvoiceNo(String originalEtaxInvoiceNo) {
        this.originalEtaxInvoiceNo = originalEtaxInvoiceNo;
    }

    /**
     * No translation from other type codings happens here, so the caller must already hold the new
     * code when setting it.
     */
    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    /**
     * A string rather than a Date, so it goes out in whatever pattern the caller set. Nothing here
     * checks that pattern.
     */
    public String getOriginalInvoiceDate() {
        return originalInvoiceDate;
    }

    public void setOriginalInvoiceDate(String originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }

    public String getRedConfirmNo() {
        return redConfirmNo;
    }

    public void setRedConfirmNo(String redConfirmNo) {
        this.redConfirmNo = redConfirmNo;
    }

    /**
     * Like the original invoice date, this is free text with no format check.
     */
    public String getRedConfirmDate() {
        return redConfirmDate;
    }

    public void setRedConfirmDate(String redConfirmDate) {
        this.redConfirmDate = redConfirmDate;
    }

    /**
     * The reason is stored as given. Any code list it should come from is not enforced by this
     * class.
     */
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
}
