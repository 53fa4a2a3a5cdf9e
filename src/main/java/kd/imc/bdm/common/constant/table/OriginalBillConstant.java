/*
 * Names the two source types that mark reverse bills and tests a value against them.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 开票申请单（sim_original_bill）
 */
public class OriginalBillConstant {

    /** 单据来源类型：红字单据 */
    public static final String SOURCE_TYPE_RED = "B";

    /** 单据来源类型：作废单据 */
    public static final String SOURCE_TYPE_INVALID = "C";

    /**
     * 是否逆向单据（红字、作废）的来源类型
     */
    public static boolean isSpecialSourcType(String billSourceType) {
        // Exact, case-sensitive match: "b" or null returns false.
        return SOURCE_TYPE_RED.equals(billSourceType) || SOURCE_TYPE_INVALID.equals(billSourceType);
    }
}
