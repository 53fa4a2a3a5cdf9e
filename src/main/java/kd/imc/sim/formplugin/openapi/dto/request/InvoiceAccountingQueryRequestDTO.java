/*
 * Request for the accounting (usage) status of one invoice, identified by seller tax number, type,
 * code, number and date, with plain accessors and no checks.
 */
package kd.imc.sim.formplugin.openapi.dto.request;

import java.util.Date;

/**
 * 发票用途（入账）状态查询请求
 */
public class InvoiceAccountingQueryRequestDTO {

    /**
     * Each identifying value is held as text exactly as received.
     */
    private String sellerTaxpayerId;

    private String invoiceType;

    private String invoiceCode;

    private String invoiceNo;

    /** 开票日期 yyyy-MM-dd */
    private Date invoiceDate;

    /** 电子税局账号 */
    private String account;

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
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
     * Stored as java.util.Date, so the date format applies only where the request is converted,
     * and any time part is kept as given.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
