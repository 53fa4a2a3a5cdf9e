/*
 * Plain holder for one invoice linked to a document, with each field reached through a getter and
 * setter. It carries code, number, type, date, three amounts, buyer name and tax ids, and two
 * status strings.
 */
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;

/**
 * 单据关联的一张发票
 */
public class OrderDetailVo {

    /**
     * No field carries an annotation, unlike the invoice classes in this package, so this class
     * names no keys.
     */
    private String invoiceCode;

    private String invoiceNo;

    private String invoiceType;

    /**
     * The date is a String with no format check.
     */
    private String invoiceDate;

    /**
     * The three amounts default to null, not zero as in InvoiceVo, so read them with a null check.
     */
    private BigDecimal invoiceAmount;

    private BigDecimal totalTaxAmount;

    private BigDecimal totalAmount;

    private String buyerName;

    /**
     * Buyer and seller tax ids are stored independently, and nothing checks their form or that
     * they differ.
     */
    private String buyerTaxpayerId;

    private String sellerTaxpayerId;

    /**
     * Status values are free strings, and nothing here restricts them.
     */
    private String invoiceStatus;

    private String issueStatus;

    /**
     * Each accessor stores or returns the value exactly as given, with no validation, trimming or
     * copying.
     */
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

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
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

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getIssueStatus() {
        return issueStatus;
    }

    public void setIssueStatus(String issueStatus) {
        this.issueStatus = issueStatus;
    }
}
