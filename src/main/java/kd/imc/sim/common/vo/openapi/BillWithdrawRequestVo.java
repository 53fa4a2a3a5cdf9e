/*
 * Request to withdraw invoicing applications: the seller organisation code or taxpayer ID, plus
 * the list of bill numbers to withdraw.
 */
package kd.imc.sim.common.vo.openapi;

import java.util.List;

/**
 * 开票申请单回退请求：组织编码或销方税号，以及要回退的单据编号
 */
public class BillWithdrawRequestVo {

    private String orgCode;

    private String sellerTaxpayerId;

    /**
     * The list is stored and returned as the same object, so a caller that changes it after
     * setting also changes this request.
     */
    private List<String> serialNos;

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
