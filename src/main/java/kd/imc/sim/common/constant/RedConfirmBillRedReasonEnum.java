package kd.imc.sim.common.constant;

/**
 * 红冲原因：code 为税局编码（红字确认单），billCode 为开票申请单上的编码
 */
public enum RedConfirmBillRedReasonEnum {

    INVOICE_ERR("01", "2", "开票有误"),
    SALES_RETURN("02", "1", "销货退回"),
    SERVICE_CUT("03", "3", "服务中止"),
    SALES_DISCOUNTS("04", "4", "销售折让");

    private final String code;

    private final String billCode;

    private final String desc;

    RedConfirmBillRedReasonEnum(String code, String billCode, String desc) {
        this.code = code;
        this.billCode = billCode;
        this.desc = desc;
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
