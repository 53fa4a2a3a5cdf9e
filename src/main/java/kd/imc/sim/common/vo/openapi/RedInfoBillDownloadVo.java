/*
 * Holds the query parameters of a red information form download request as a mutable bean: the
 * applying taxpayer and device, optional filters on invoice type, seller, buyer and form number, a
 * download scope, and an apply-date range. It has no logic. Every field starts null except
 * downloadScope, which is a primitive int and reads 0 until it is set.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * 红字信息表下载接口请求
 */
public class RedInfoBillDownloadVo {

    private String applyTaxpayerId;
    private String deviceNo;
    private String invoiceType;
    private String sellerTaxpayerId;
    private String buyerTaxpayerId;
    private String redInfoBillNo;
    /**
     * Primitive int, so a request that never calls the setter carries scope 0 rather than null,
     * and that cannot be told apart from an explicit 0.
     */
    private int downloadScope;
    /**
     * The start and end of the apply-date range are raw strings. Nothing here checks their format
     * or that the start comes before the end.
     */
    private String applyDateS;
    private String applyDateE;

    public String getApplyTaxpayerId() {
        return applyTaxpayerId;
    }

    public void setApplyTaxpayerId(String applyTaxpayerId) {
        this.applyTaxpayerId = applyTaxpayerId;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public int getDownloadScope() {
        return downloadScope;
    }

    public void setDownloadScope(int downloadScope) {
        this.downloadScope = downloadScope;
    }

    public String getApplyDateS() {
        return applyDateS;
    }

    public void setApplyDateS(String applyDateS) {
        this.applyDateS = applyDateS;
    }

    public String getApplyDateE() {
        return applyDateE;
    }

    public void setApplyDateE(String applyDateE) {
        this.applyDateE = applyDateE;
    }
}
