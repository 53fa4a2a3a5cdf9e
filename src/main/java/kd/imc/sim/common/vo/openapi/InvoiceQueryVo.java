/*
 * Query filter for invoices: seller tax ID, serial number, invoice code, number range, three date
 * ranges, status and type lists, and paging. Dates are kept as strings and lists as comma-joined
 * strings. This class parses none of them and checks no range order, so a start after its end
 * passes through unchanged.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * 发票查询条件
 */
public class InvoiceQueryVo {

    /** 销方税号 */
    private String sellerTaxpayerId;

    /** 开票流水号 */
    private String serialNo;

    /** 发票代码 */
    private String invoiceCode;

    /** 发票号码起 */
    private String invoiceNumberS;

    /** 发票号码止 */
    private String invoiceNumberE;

    /** 开票日期起 yyyy-MM-dd */
    private String invoiceDateS;

    /** 开票日期止 yyyy-MM-dd */
    private String invoiceDateE;

    /** 创建时间起 yyyy-MM-dd HH:mm:ss */
    private String createDateS;

    /** 创建时间止 */
    private String createDateE;

    /** 作废时间起 yyyy-MM-dd HH:mm:ss */
    private String cancelDateS;

    /** 作废时间止 */
    private String cancelDateE;

    /** 发票状态，多个用逗号分隔 */
    private String invoiceStatus;

    /** 发票种类，多个用逗号分隔；01 数电专票，02 数电普票 */
    private String invoiceType;

    /** 页码，从 1 开始 */
    private int pageNo;

    /** 每页条数，最多 300 */
    private int pageSize;

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * Start and end are separate strings; either may be null, and no pairing between them is
     * checked.
     */
    public String getInvoiceNumberS() {
        return invoiceNumberS;
    }

    public void setInvoiceNumberS(String invoiceNumberS) {
        this.invoiceNumberS = invoiceNumberS;
    }

    public String getInvoiceNumberE() {
        return invoiceNumberE;
    }

    public void setInvoiceNumberE(String invoiceNumberE) {
        this.invoiceNumberE = invoiceNumberE;
    }

    public String getInvoiceDateS() {
        return invoiceDateS;
    }

    public void setInvoiceDateS(String invoiceDateS) {
        this.invoiceDateS = invoiceDateS;
    }

    public String getInvoiceDateE() {
        return invoiceDateE;
    }

    public void setInvoiceDateE(String invoiceDateE) {
        this.invoiceDateE = invoiceDateE;
    }

    public String getCreateDateS() {
        return createDateS;
    }

    public void setCreateDateS(String createDateS) {
        this.createDateS = createDateS;
    }

    public String getCreateDateE() {
        return createDateE;
    }

    public void setCreateDateE(String createDateE) {
        this.createDateE = createDateE;
    }

    public String getCancelDateS() {
        return cancelDateS;
    }

    public void setCancelDateS(String cancelDateS) {
        this.cancelDateS = cancelDateS;
    }

    public String getCancelDateE() {
        return cancelDateE;
    }

    public void setCancelDateE(String cancelDateE) {
        this.cancelDateE = cancelDateE;
    }

    /**
     * Several statuses share one comma-joined string, which this class does not split or trim.
     */
    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    /**
     * Uses the same comma-joined form as invoiceStatus.
     */
    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * pageNo is a primitive int, so an unset value reads 0 rather than 1.
     */
    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    /**
     * pageSize likewise reads 0 when unset, and the setter does not enforce the 300 cap, so 500 is
     * stored as given.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
