/*
 * An item model with only the row-type code, kept as an unchecked string that is null until set.
 */
package kd.imc.bdm.common.model;

/**
 * 发票明细（校验用模型）
 */
public class BaseInvoiceItem {

    /** 行性质：0 正常行，1 折扣行，2 被折扣行 */
    private String rowtype;

    public String getRowtype() {
        return rowtype;
    }

    public void setRowtype(String rowtype) {
        this.rowtype = rowtype;
    }
}
