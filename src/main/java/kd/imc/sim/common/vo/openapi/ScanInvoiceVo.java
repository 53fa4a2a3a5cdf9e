/*
 * Request bean for issuing an invoice from a scanned code: code key, bill number, amount, source,
 * system code, user and the submitted bill. It only stores these values and checks none of them.
 */
package kd.imc.sim.common.vo.openapi;

import java.math.BigDecimal;
import kd.imc.bdm.common.dto.BillVo;

/**
 * 扫码开票请求：二维码 key、单据编号、扫码金额、单据来源、系统编码、扫码用户与提交的单据
 */
public class ScanInvoiceVo {

    private String qrKey;

    private String billNo;

    /**
     * BigDecimal, so decimal digits stay exact. It is null when the request leaves it out, unlike
     * a primitive field.
     */
    private BigDecimal amount;

    private String billSource;

    private String systemCode;

    private String userId;

    /**
     * The whole bill object travels with the request. Only the reference is stored, so changes to
     * the caller's bill are visible through getBill.
     */
    private BillVo bill;

    public String getQrKey() {
        return qrKey;
    }

    public void setQrKey(String qrKey) {
        this.qrKey = qrKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public BillVo getBill() {
        return bill;
    }

    public void setBill(BillVo bill) {
        this.bill = bill;
    }
}
