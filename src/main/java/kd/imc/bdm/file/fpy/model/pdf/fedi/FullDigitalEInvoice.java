/*
 * Holds the face data of a digital e-invoice file; only the remark text is stored.
 */
package kd.imc.bdm.file.fpy.model.pdf.fedi;

/**
 * 数电发票版式文件的票面数据
 */
public class FullDigitalEInvoice {

    /** 票面备注栏 */
    private String remark;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
