/*
 * Pairs each bill status letter, A, C or E, with a Chinese display name, read through getCode and
 * getName.
 */
package kd.imc.bdm.common.constant;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    TEMP_SAVE("A", "暂存"),
    AUDIT_SUCCESS("C", "审核通过"),
    NO_APPROVAL_REQUIRED("E", "无需审批");

    private final String code;
    private final String name;

    BillStatusEnum(String code, String name) {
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
