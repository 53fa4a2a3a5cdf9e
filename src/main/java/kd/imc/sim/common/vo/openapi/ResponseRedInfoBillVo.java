/*
 * Carries one red information form returned by the download interface: its apply and form numbers,
 * status, the original invoice it refers to, the seller and buyer, the invoice type, amount and
 * tax totals, tax-rate information and the detail lines. It is a plain bean with a no-argument
 * constructor for setter-based filling and a full constructor that sets the header fields in one
 * call.
 */
package kd.imc.sim.common.vo.openapi;

import java.math.BigDecimal;
import java.util.List;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;

/**
 * 红字信息表下载接口返回的一张红字信息表
 */
public class ResponseRedInfoBillVo {

    private String applyNo;
    private String redInfoBillNo;
    private String statusCode;
    private String statusDescription;
    private String originalInvoiceCode;
    private String originalInvoiceNumber;
    /**
     * applyType and multiTaxRateFlag are primitive ints, so they read 0 when never set, while the
     * String, BigDecimal and List fields read null.
     */
    private int applyType;
    private String applyDate;
    private String sellerName;
    private String sellerTaxpayerId;
    private String buyerName;
    private String buyerTaxpayerId;
    private String invoiceType;
    /**
     * totalAmount and totalTax are stored independently. This class derives neither one from the
     * other nor from the detail lines.
     */
    private BigDecimal totalAmount;
    private BigDecimal totalTax;
    /**
     * The combined tax rate is a String, not a number, so it passes through with whatever
     * formatting it arrived in.
     */
    private String comprehensiveTaxRate;
    private int multiTaxRateFlag;
    private List<InvoiceDetailVo> redInfoBillDetail;

    /**
     * Used by callers or frameworks that fill the bean through setters. Every field keeps its
     * default until it is set.
     */
    public ResponseRedInfoBillVo() {
    }

    /**
     * Sets all seventeen header fields in declaration order and leaves redInfoBillDetail null, so
     * a caller that needs lines sets them afterwards with setRedInfoBillDetail. The arguments are
     * positional, and neighbours often share a type (seller name, seller taxpayer id, buyer name
     * and buyer taxpayer id are four Strings in a row), so a swapped pair still compiles.
     */
    public ResponseRedInfoBillVo(String applyNo, String redInfoBillNo, String statusCode, String statusDescription, String originalInvoiceCode, String originalInvoiceNumber, int applyType, String applyDate, String sellerName, String sellerTaxpayerId, String buyerName, String buyerTaxpayerId, String invoiceType, BigDecimal totalAmount, BigDecimal totalTax, String comprehensiveTaxRate, int multiTaxRateFlag) {
        this.applyNo = applyNo;
        this.redInfoBillNo = redInfoBillNo;
        this.statusCode = statusCode;
        this.statusDescription = statusDescription;
        this.originalInvoiceCode = originalInvoiceCode;
        this.originalInvoiceNumber = originalInvoiceNumber;
        this.applyType = applyType;
        this.applyDate = applyDate;
        this.sellerName = sellerName;
        this.sellerTaxpayerId = sellerTaxpayerId;
        this.buyerName = buyerName;
        this.buyerTaxpayerId = buyerTaxpayerId;
        this.invoiceType = invoiceType;
        this.totalAmount = totalAmount;
        this.totalTax = totalTax;
        this.comprehensiveTaxRate = comprehensiveTaxRate;
        this.multiTaxRateFlag = multiTaxRateFlag;
    }

    public String getApplyNo() {
        return applyNo;
    }

    public void setApplyNo(String applyNo) {
        this.applyNo = applyNo;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public void setOriginalInvoiceNumber(String originalInvoiceNumber) {
        this.originalInvoiceNumber = originalInvoiceNumber;
    }

    public int getApplyType() {
        return applyType;
    }

    public void setApplyType(int applyType) {
        this.applyType = applyType;
    }

    public String getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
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

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public String getComprehensiveTaxRate() {
        return comprehensiveTaxRate;
    }

    public void setComprehensiveTaxRate(String comprehensiveTaxRate) {
        this.comprehensiveTaxRate = comprehensiveTaxRate;
    }

    public int getMultiTaxRateFlag() {
        return multiTaxRateFlag;
    }

    public void setMultiTaxRateFlag(int multiTaxRateFlag) {
        this.multiTaxRateFlag = multiTaxRateFlag;
    }

    /**
     * Returns the stored list itself, so changes made through the returned list show up in this
     * object.
     */
    public List<InvoiceDetailVo> getRedInfoBillDetail() {
        return redInfoBillDetail;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list are seen here too.
     */
    public void setRedInfoBillDetail(List<InvoiceDetailVo> redInfoBillDetail) {
        this.redInfoBillDetail = redInfoBillDetail;
    }
}
