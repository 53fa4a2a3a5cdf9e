/*
 * Maps special invoice type codes to display names, with a single constant for code "02".
 */
package kd.imc.bdm.file.fpy.enums;

/**
 * 发票云发票的特殊票种标识
 */
public enum SpecialTypeEnum {
    /** 农产品收购 */
    PURCHASE_OF_AGRICULTURAL_PRODUCTS_02("02", "农产品收购");

    /**
     * value holds the code string, for example "02", and name holds the label shown for it.
     */
    private final String value;
    private final String name;

    SpecialTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
