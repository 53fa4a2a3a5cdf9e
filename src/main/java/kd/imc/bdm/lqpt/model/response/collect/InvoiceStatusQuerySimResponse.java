/*
 * Status reply for one invoice: number, issue date, the two usage codes and the booking status,
 * each as a plain field with a getter and setter.
 */
package kd.imc.bdm.lqpt.model.response.collect;

import java.util.Date;

/**
 * 乐企发票状态（用途、入账）查询应答
 */
public class InvoiceStatusQuerySimResponse {

    /** 发票号码 */
    private String fphm;

    /** 开票日期 */
    private Date kprq;

    /** 增值税用途：0 未使用 */
    private String fpyt;

    /** 消费税用途 */
    private String xfsyt;

    /** 入账状态：01 未入账，02 已入账 */
    private String rzzt;

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    /**
     * Unlike the date fields of the red confirmation responses, the issue date is a
     * java.util.Date, so the deserializer must be able to parse the date format it receives.
     */
    public Date getKprq() {
        return kprq;
    }

    public void setKprq(Date kprq) {
        this.kprq = kprq;
    }

    /**
     * Only "0" is documented for this field; any other code is stored unchanged.
     */
    public String getFpyt() {
        return fpyt;
    }

    public void setFpyt(String fpyt) {
        this.fpyt = fpyt;
    }

    public String getXfsyt() {
        return xfsyt;
    }

    public void setXfsyt(String xfsyt) {
        this.xfsyt = xfsyt;
    }

    /**
     * Kept as a two-character string, so "01" and "1" are different values.
     */
    public String getRzzt() {
        return rzzt;
    }

    public void setRzzt(String rzzt) {
        this.rzzt = rzzt;
    }
}
