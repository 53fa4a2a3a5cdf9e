/*
 * Lists log operation types with their stored code and label. The accessor getBillStatus returns
 * the first constructor argument, such as "4" for INVOICE_FILL_IN_OP_TYPE.
 */
package kd.imc.sim.common.constant;

/**
 * 账单中心日志（sim_bill_log）的操作类型 operate_type（1 为获取账单数据）。
 */
public enum BillCenterLogEnum {

    /** 审核驳回结果 */
    APPROVAL_RESULT_OP_TYPE("2", "审核驳回结果"),

    /** 处理驳回结果 */
    PROCESS_RESULT_OP_TYPE("3", "处理驳回结果"),

    /** 回填发票 */
    INVOICE_FILL_IN_OP_TYPE("4", "回填发票");

    private final String billStatus;

    private final String description;

    BillCenterLogEnum(String billStatus, String description) {
        this.billStatus = billStatus;
        this.description = description;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public String getDescription() {
        return description;
    }
}
