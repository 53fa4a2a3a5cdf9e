/*
 * Holds the outcome of issuing a motor-vehicle invoice as five strings: an error code and message,
 * and on success the invoice code, number and issue time. Success is not derived here, so readers
 * must test errorCode themselves.
 */
package kd.imc.sim.common.dto.vehicle;

/**
 * 机动车发票开具结果：errorCode 为 0000 时成功，带发票代码、号码与开票日期
 */
public class VehicleInvoiceIssueResponseDTO {

    private String errorCode;

    private String errorMsg;

    private String invoiceCode;

    private String invoiceNo;

    /** 开票日期（yyyy-MM-dd HH:mm:ss） */
    private String issueTime;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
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
     * Returned as the raw string; to use it as a time, parse it with the format noted on the
     * field.
     */
    public String getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(String issueTime) {
        this.issueTime = issueTime;
    }
}
