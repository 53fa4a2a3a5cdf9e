package kd.imc.bdm.common.constant;

/**
 * 新格式报文的发票种类编码（税局票种代码）与系统发票种类编码的对应
 */
public enum InvoiceTypeNewEnum {

    PAPER_SPECIAL("01", InvoiceType.PAPER_SPECIAL_INVOICE),
    PAPER_VEHICLE("03", InvoiceType.PAPER_VEHICLE_INVOICE),
    PAPER_NORMAL("04", InvoiceType.PAPER_NOMAL_INVOICE),
    ELECTRICAL_SPECIAL("08", InvoiceType.ELECTRICAL_SPECIAL_INVOICE),
    ELECTRICAL_NORMAL("10", InvoiceType.ELECTRICAL_NORMAL_INVOICE),
    PAPER_VOLUME("11", InvoiceType.PAPER_VOLUME_INVOICE),
    ALL_E_SPECIAL("81", InvoiceType.ALL_E_SPECIAL),
    ALL_E_NORMAL("82", InvoiceType.ALL_E_NORMAL),
    ALL_E_VEHICLE_ELE("83", InvoiceType.ALL_E_VEHICLE_NORMAL_ELE),
    ALL_E_USED_CAR_ELE("84", InvoiceType.ALL_E_PAPER_USED_CAR_ELE),
    ALL_E_VEHICLE_PAPER("87", InvoiceType.ALL_E_VEHICLE_NORMAL);

    private final String code;

    private final InvoiceType oldType;

    InvoiceTypeNewEnum(String code, InvoiceType oldType) {
        this.code = code;
        this.oldType = oldType;
    }

    public String getCode() {
        return code;
    }

    /**
     * 新编码转换为系统发票种类编码；已是系统编码或未知编码时原样返回，空值返回空值
     */
    public static String getInvoiceTypeOldCode(String newCode) {
        if (newCode == null) {
            return null;
        }
        for (InvoiceTypeNewEnum type : values()) {
            if (type.code.equals(newCode)) {
                return type.oldType.getTypeCode();
            }
        }
        return newCode;
    }
}
