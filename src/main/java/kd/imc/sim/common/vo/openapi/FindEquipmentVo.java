/*
 * Parameters for finding tax-control devices: the seller taxpayer ID and organisation code, both
 * optional strings with no checks here.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * 查询税控设备参数
 */
public class FindEquipmentVo {

    private String sellerTaxpayerId;

    private String orgCode;

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }
}
