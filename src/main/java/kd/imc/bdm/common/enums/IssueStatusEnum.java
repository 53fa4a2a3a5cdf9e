/*
 * Maps each issue status to its string code and display name. The codes run from "0" to "5" in
 * declaration order, so ok is "0" and timeout is "5".
 */
package kd.imc.bdm.common.enums;

/**
 * 发票开具状态（sim_vatinvoice.issuestatus）
 */
public enum IssueStatusEnum {

    /** 开票成功 */
    ok("0", "开票成功"),
    /** 开票失败 */
    failed("1", "开票失败"),
    /** 待开票（已保存，未提交） */
    none("2", "待开票"),
    /** 开票中（已提交开票队列） */
    submit("3", "开票中"),
    /** 开具处理中（已发往设备或平台） */
    underway("4", "开具处理中"),
    /** 开票超时 */
    timeout("5", "开票超时");

    private final String code;

    private final String name;

    IssueStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
