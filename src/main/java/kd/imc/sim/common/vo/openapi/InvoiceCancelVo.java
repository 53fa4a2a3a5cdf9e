/*
 * Request to cancel an issued invoice, identified by seller tax ID, invoice code and number, with
 * the canceler, reason and digital-invoice account. Fields are plain strings stored as given, and
 * nothing here checks that the code or number is present.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * 发票作废请求
 */
public class InvoiceCancelVo {

    /** 销方税号 */
    private String sellerTaxpayerId;

    /** 发票代码 */
    private String invoiceCode;

    /** 发票号码 */
    private String invoiceNumber;

    /** 作废人 */
    private String canceler;

    /** 作废原因 */
    private String abolishReason;

    /** 数电开票账号 */
    private String account;

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * The number property is named invoiceNumber here, whereas BillReverseCreateRequestVo uses
     * invoiceNo.
     */
    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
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

    /**
     * The account is one more free-text field, kept as given, and this class checks no link
     * between it and the tax ID.
     */
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
