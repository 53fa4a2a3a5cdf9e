/*
 * Holds constants for risk-control records. ExecuteActionEnum codes each controlled action as '1'
 * issue, '2' red reversal or '3' confirm, and pairs it with a Chinese display name returned by
 * getName.
 */
package kd.imc.sim.common.constant;

/**
 * 风险控制记录（sim_risk_control_record）常量
 */
public class RiskControlRecordConstant {

    /** 受管控的动作 */
    public enum ExecuteActionEnum {
        EXECUTE_ACTION_ISSUE("1", "开票"),
        EXECUTE_ACTION_REVERSAL("2", "红冲"),
        EXECUTE_ACTION_CONFIRM("3", "确认");

        private final String code;
        private final String name;

        ExecuteActionEnum(String code, String name) {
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
}
