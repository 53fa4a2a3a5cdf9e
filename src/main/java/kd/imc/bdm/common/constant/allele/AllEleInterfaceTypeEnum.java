/*
 * Lists 数电 platform operations as path and description pairs; every path shares the allele/
 * prefix.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * 数电（电子税局）接口：requestPath 是开票平台上的操作路径
 */
public enum AllEleInterfaceTypeEnum {

    LOGIN_CHECK("allele/login-check", "登录检测"),
    QUERY_INVOICE_RED_PRE("allele/red-pre-query", "红字信息预查询（含发票用途、入账状态）"),
    RED_CONFIRM_BILL_QUERY("allele/red-confirm-query", "红字确认单列表查询"),
    RED_CONFIRM_BILL_DETAIL_QUERY("allele/red-confirm-detail", "红字确认单明细查询"),
    /**
     * This entry and the next serve 数电 paper vehicle invoices: one looks up vehicle information,
     * the other cancels a paper invoice.
     */
    ELE_PAPER_MOTORVEHICLE_INFO_QUERY("allele/vehicle-info-query", "数电纸质机动车车辆信息查询"),
    ELE_PAPER_INVOICE_ABOLISH("allele/ele-paper-abolish", "数电纸票作废");

    /**
     * A relative path with no leading slash.
     */
    private final String requestPath;

    /**
     * Plain Chinese text, not loaded per language.
     */
    private final String description;

    AllEleInterfaceTypeEnum(String requestPath, String description) {
        this.requestPath = requestPath;
        this.description = description;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public String getDescription() {
        return description;
    }
}
