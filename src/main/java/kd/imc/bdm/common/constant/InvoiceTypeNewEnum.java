/*
 * A constant-free enum that serves only as a holder for one static conversion built on
 * InvoiceType.fromBaseCode.
 */
package kd.imc.bdm.common.constant;

/**
 * 新格式报文的发票种类编码（税局票种代码，即 InvoiceType 的 baseCode）与系统发票种类编码的对应
 */
public enum InvoiceTypeNewEnum {
    /**
     * With no constants, the enum can never be instantiated.
     */
    ;

    /**
     * 新编码转换为系统发票种类编码；已是系统编码或未知编码时原样返回，空值返回空值
     */
    public static String getInvoiceTypeOldCode(String newCode) {
        if (newCode == null) {
            return null;
        }
        // No base code equals a type code, so "08" becomes "028" while "028" passes through
        // unchanged.
        InvoiceType type = InvoiceType.fromBaseCode(newCode);
        return type == null ? newCode : type.getTypeCode();
    }
}
