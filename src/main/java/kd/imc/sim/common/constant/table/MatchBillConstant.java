/*
 * Defines the match-status codes that a negative request bill records: '0' unprocessed, '1'
 * matched and '2' failed.
 */
package kd.imc.sim.common.constant.table;

/**
 * 负数开票申请单匹配蓝票的常量
 */
public class MatchBillConstant {

    /**
     * 匹配状态（sim_original_bill.matchstatus）
     */
    public enum MatchStatusEnum {
        /** 未处理 */
        UN_PROCESS("0"),
        /** 已匹配 */
        MATCHED("1"),
        /** 匹配失败 */
        FAIL("2");

        private final String code;

        MatchStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
