/*
 * A mutable query request that pairs a seller tax number with a serialNo string. serialNo is kept
 * as one raw string, so any comma-separated list is split by whoever reads it, not here.
 */
package kd.imc.bdm.common.openapi;

/**
 * 发票查询（单据编号）请求：销方税号和逗号分隔的单据编号
 */
public class FindOrderOpenVo {

    private String sellerTaxpayerId;

    private String serialNo;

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
}
