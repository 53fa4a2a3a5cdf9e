/*
 * Maps four red-reversal reasons between the tax-bureau code used on red confirmation bills ('01'
 * to '04') and the bill-side type code and description taken from RedReasonEnum. Both static
 * lookups scan values() in declaration order and return an unmatched input unchanged, so a caller
 * cannot tell a miss from the return value alone.
 */
package kd.imc.sim.common.constant;

import kd.imc.bdm.common.constant.table.RedReasonEnum;

/**
 * 红冲原因：code 为税局编码（红字确认单），billCode 与说明取单据上的红冲原因（RedReasonEnum）
 */
public enum RedConfirmBillRedReasonEnum {

    INVOICE_ERR("01", RedReasonEnum.INVOICE_ERR),
    SALES_RETURN("02", RedReasonEnum.SALES_RETURN),
    SERVICE_CUT("03", RedReasonEnum.SERVICE_CUT),
    SALES_DISCOUNTS("04", RedReasonEnum.SALES_DISCOUNTS);

    private final String code;

    private final String billCode;

    private final String desc;

    RedConfirmBillRedReasonEnum(String code, RedReasonEnum reason) {
        this.code = code;
        // The bill code and description are read from RedReasonEnum once, when the enum constants
        // are created.
        this.billCode = reason.getTypeCode();
        this.desc = reason.getDescription();
    }

    public String getCode() {
        return code;
    }

    public String getBillCode() {
        return billCode;
    }

    public String getDesc() {
        return desc;
    }

    /** 税局编码转单据编码；未知编码原样返回 */
    public static String getBillCodeByCode(String code) {
        for (RedConfirmBillRedReasonEnum reason : values()) {
            // Comparing from the constant's side means a null input matches nothing and is
            // returned as null.
            if (reason.code.equals(code)) {
                return reason.billCode;
            }
        }
        return code;
    }

    /** 单据编码转税局编码；未知编码原样返回 */
    public static String getCodeByBillCode(String billCode) {
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.billCode.equals(billCode)) {
                return reason.code;
            }
        }
        return billCode;
    }
}
