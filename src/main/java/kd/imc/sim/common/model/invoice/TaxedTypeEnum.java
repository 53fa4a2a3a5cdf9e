/*
 * Each constant carries the string stored in the invoice's taxedtype field; "2" and "02" are
 * different values, so compare whole strings.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 征税方式（发票 taxedtype）
 */
public enum TaxedTypeEnum {
    /** 普通征税 */
    normal("0"),
    /** 税控差额征税 */
    deduction("2"),
    /** 数电差额征税（差额开票） */
    all_e_deduction("02"),
    /** 数电减按征税 */
    all_e_reduced_tax("03");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
