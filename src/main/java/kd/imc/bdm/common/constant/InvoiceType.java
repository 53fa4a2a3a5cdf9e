/*
 * Defines the system's invoice kinds and translates between system type codes and tax-bureau kind
 * codes by scanning values() in order. Every static lookup resolves through fromTypeCode or
 * fromBaseCode. Unknown codes come back unchanged or as null, except in the blue-to-red mapping,
 * where they fall into the normal 数电 kind. fromBaseCode is package-private so InvoiceTypeNewEnum
 * can convert in the other direction.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票种类。typeCode 是发票、单据和红字确认单上保存的 invoicetype；baseCode 是税局的发票票种代码
 * （基础资料发票种类的编码，也是开票平台查询时识别票种所用的代码）；lqptCode 只有数电专票、数电普票有，
 * 是数电开票接口请求里的发票类型（01 专票，02 普票）。
 */
public enum InvoiceType {

    PAPER_SPECIAL_INVOICE("004", "增值税专用发票", "01", null),

    PAPER_NOMAL_INVOICE("007", "增值税普通发票", "04", null),

    PAPER_VEHICLE_INVOICE("005", "机动车销售统一发票", "03", null),

    PAPER_VOLUME_INVOICE("025", "增值税普通发票（卷票）", "11", null),

    ELECTRICAL_NORMAL_INVOICE("026", "增值税电子普通发票", "10", null),

    ELECTRICAL_SPECIAL_INVOICE("028", "增值税电子专用发票", "08", null),

    ALL_E_SPECIAL("08xdp", "数电专票", "81", "01"),

    ALL_E_NORMAL("10xdp", "数电普票", "82", "02"),

    /**
     * 数电纸质机动车销售统一发票，联次为空或6
     */
    ALL_E_VEHICLE_NORMAL("87xdp", "数电机动车销售统一发票（纸质）", "87", null),

    ALL_E_VEHICLE_NORMAL_ELE("83xdp", "数电机动车销售统一发票（电子）", "83", null),

    ALL_E_PAPER_USED_CAR_ELE("84xdp", "数电二手车销售统一发票（电子）", "84", null);

    private final String typeCode;

    private final String description;

    private final String baseCode;

    private final String lqptCode;

    InvoiceType(String typeCode, String description, String baseCode, String lqptCode) {
        this.typeCode = typeCode;
        this.description = description;
        this.baseCode = baseCode;
        this.lqptCode = lqptCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Null for every kind except ALL_E_SPECIAL ("01") and ALL_E_NORMAL ("02").
     */
    public String getLqptCode() {
        return lqptCode;
    }

    static InvoiceType fromBaseCode(String baseCode) {
        for (InvoiceType type : values()) {
            // Every constant has a non-null baseCode, so a null argument matches nothing and
            // returns null. Base codes are unique, so the first match is the only one.
            if (type.baseCode.equals(baseCode)) {
                return type;
            }
        }
        return null;
    }

    private static InvoiceType fromTypeCode(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 发票种类名称，用于提示信息；未知编码原样返回。
     */
    public static String getDescription(String typeCode) {
        InvoiceType type = fromTypeCode(typeCode);
        // For example, "999" comes back as "999", while "026" gives its description.
        return type == null ? typeCode : type.description;
    }

    /**
     * 发票种类名称；未知编码返回 null，可用来判断编码是否为已知发票种类。
     */
    public static String getInvoiceDesc(String typeCode) {
        InvoiceType type = fromTypeCode(typeCode);
        return type == null ? null : type.description;
    }

    /**
     * 税局发票票种代码；未知编码返回 null。
     */
    public static String getBaseCodeByInvoiceTypeCode(String typeCode) {
        InvoiceType type = fromTypeCode(typeCode);
        return type == null ? null : type.baseCode;
    }

    /**
     * 开票平台查询发票时使用的票种代码，即税局发票票种代码；未知编码返回 null。
     */
    public static String getRimLqptCodeByTypeCode(String typeCode) {
        // For "004" this yields "01"; the same base-code table serves both purposes.
        return getBaseCodeByInvoiceTypeCode(typeCode);
    }

    /**
     * 蓝票发票种类对应的数电红票发票种类：专票（纸质、电子、数电）对应数电专票，机动车对应数电机动车（电子），
     * 二手车保持不变，其余对应数电普票。
     */
    public static String blueTypeToAllEType(String blueTypeCode) {
        InvoiceType type = fromTypeCode(blueTypeCode);
        // Trace: "028" returns "08xdp" and "005" returns "83xdp". "026", null or an unknown code
        // return "10xdp", because fromTypeCode yields a kind, or null, that no branch matches.
        if (type == PAPER_SPECIAL_INVOICE || type == ELECTRICAL_SPECIAL_INVOICE || type == ALL_E_SPECIAL) {
            return ALL_E_SPECIAL.typeCode;
        }
        if (type == PAPER_VEHICLE_INVOICE || type == ALL_E_VEHICLE_NORMAL || type == ALL_E_VEHICLE_NORMAL_ELE) {
            return ALL_E_VEHICLE_NORMAL_ELE.typeCode;
        }
        if (type == ALL_E_PAPER_USED_CAR_ELE) {
            return ALL_E_PAPER_USED_CAR_ELE.typeCode;
        }
        return ALL_E_NORMAL.typeCode;
    }
}
