/*
 * Two issue kinds with string codes "0" and "1", the values ApiErrCodeEnum 2015 names for blue and
 * red.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票类型（发票 issuetype）：蓝字或红字
 */
public enum IssueType {
    BLUE_INVOICE("0", "蓝票"),
    RED_INVOICE("1", "红票");

    private final String typeCode;
    private final String name;

    IssueType(String typeCode, String name) {
        this.typeCode = typeCode;
        this.name = name;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getName() {
        return name;
    }
}
