/*
 * Red-invoicing reasons with string codes 1 to 4 and Chinese descriptions, plus a helper that
 * lists all the codes.
 */
package kd.imc.bdm.common.constant.table;

import java.util.ArrayList;
import java.util.List;

/**
 * 红冲原因（sim_vatinvoice.redreason）
 */
public enum RedReasonEnum {

    SALES_RETURN("1", "销货退回"),
    INVOICE_ERR("2", "开票有误"),
    SERVICE_CUT("3", "服务中止"),
    SALES_DISCOUNTS("4", "销售折让");

    private final String typeCode;

    private final String description;

    RedReasonEnum(String typeCode, String description) {
        this.typeCode = typeCode;
        this.description = description;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getDescription() {
        return description;
    }

    /** 全部原因编码 */
    public static List<String> getAllTypeCode() {
        // Builds a new list on each call, in declaration order, giving ["1", "2", "3", "4"].
        // Callers may change the list without affecting the enum.
        List<String> codes = new ArrayList<>();
        for (RedReasonEnum reason : values()) {
            codes.add(reason.typeCode);
        }
        return codes;
    }
}
