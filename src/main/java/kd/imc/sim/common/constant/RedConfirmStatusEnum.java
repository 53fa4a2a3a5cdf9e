/*
 * Lists the ten confirmation states of a red confirmation bill by tax-bureau code and Chinese
 * description, with static helpers that classify or describe a raw code string. Codes '05' to '10'
 * are the voided states collected in validConfirmStatus, and '01' and '04' are the only codes
 * isQuickRedByNumber accepts. The bill stores the same code as the tax bureau, so getBillCode
 * returns code unchanged.
 */
package kd.imc.sim.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 红字确认单确认状态（税局编码）
 */
public enum RedConfirmStatusEnum {

    NO_CONFIRM("01", "无需确认"),
    SALER_INPUT_BUYER_CONFIRM("02", "销方录入待购方确认"),
    BUYER_INPUT_SALER_CONFIRM("03", "购方录入待销方确认"),
    ALL_CONFIRM("04", "购销双方已确认"),
    SALER_INPUT_BUYER_REFUSE("05", "作废（销方录入购方否认）"),
    BUYER_INPUT_SALER_REFUSE("06", "作废（购方录入销方否认）"),
    TIMEOUT("07", "作废（超72小时未确认）"),
    REVOKED("08", "作废（发起方已撤销）"),
    CONFIRM_REVOKED("09", "作废（确认后撤销）"),
    ABNORMAL("10", "作废（异常凭证）");

    /** 已作废的确认状态：这些红字确认单不再有效，可重新申请 */
    public static final Set<String> validConfirmStatus = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "05", "06", "07", "08", "09", "10")));

    private final String code;

    private final String desc;

    RedConfirmStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** 红字确认单上保存的确认状态编码（与税局编码相同） */
    public String getBillCode() {
        return code;
    }

    /** 按确认单编号红冲时可开具红票的状态：无需确认或购销双方已确认 */
    public static boolean isQuickRedByNumber(String confirmStatus) {
        // A null or any other code gives false; for example '02' (entered by the seller, awaiting
        // the buyer) returns false.
        return NO_CONFIRM.code.equals(confirmStatus) || ALL_CONFIRM.code.equals(confirmStatus);
    }

    /** 待购方确认（销方录入）：申请后处于此状态的不能直接红冲 */
    public static final RedConfirmStatusEnum BUYER_CONFIRM = SALER_INPUT_BUYER_CONFIRM;

    /** 确认状态编码对应的状态说明，未知编码原样返回 */
    public static String getBillCodeByDesc(String billCode) {
        // Linear scan from code to description, e.g. '07' returns the timeout text; a null
        // argument matches nothing and comes back as null.
        for (RedConfirmStatusEnum status : values()) {
            if (status.code.equals(billCode)) {
                return status.desc;
            }
        }
        return billCode;
    }
}
