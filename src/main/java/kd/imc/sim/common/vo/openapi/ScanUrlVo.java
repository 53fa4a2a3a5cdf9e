/*
 * Request bean for building a scan-to-invoice link, holding the order number, seller taxpayer id,
 * order amount and code key, all as Strings with no checking.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * 扫码开票链接请求：订单编号、销方税号、订单金额、二维码 key
 */
public class ScanUrlVo {

    private String billNo;

    private String sellerTaxpayerId;

    /**
     * The amount is text, so no numeric format or sign is enforced here. Code that parses it has
     * to cope with text that is not a valid number.
     */
    private String billAmount;

    private String qrKey;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(String billAmount) {
        this.billAmount = billAmount;
    }

    public String getQrKey() {
        return qrKey;
    }

    public void setQrKey(String qrKey) {
        this.qrKey = qrKey;
    }
}
