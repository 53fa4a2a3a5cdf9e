/*
 * String codes for invoice status, plus two tests built on them.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票状态（sim_vatinvoice.invoicestatus）
 */
public class InvoiceStatus {

    /** 正常 */
    public static final String NORMAL = "0";
    /** 失控 */
    public static final String OUT_OF_CONTROL = "1";
    /** 异常 */
    public static final String ABNORMAL = "2";
    /** 全额红冲 */
    public static final String RED = "3";
    /** 部分红冲 */
    public static final String PART_RED = "5";
    /** 作废 */
    public static final String CANCEL = "6";

    /** 完全正常：未红冲、未作废 */
    public static boolean isAbsoluteNormal(String invoiceStatus) {
        // A null status gives false, because NORMAL.equals(null) is false.
        return NORMAL.equals(invoiceStatus);
    }

    /** 正常或部分红冲：仍可红冲 */
    public static boolean isNormalInvIncludePartRed(String invoiceStatus) {
        // Full red "3" and cancelled "6" return false; "0" and "5" return true.
        return NORMAL.equals(invoiceStatus) || PART_RED.equals(invoiceStatus);
    }
}
