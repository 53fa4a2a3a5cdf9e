/*
 * Mutable bean for one red information form in a 93007 download response, held in Resp93007.hzxxb
 * and owning its line items through fyxm. It has only getters and setters with no validation, so
 * any field, including the totals and the item list, may be null. Parties, status text and totals
 * are kept exactly as set.
 */
package kd.imc.sim.common.model.redinfo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 红字信息表（93007 返回）
 */
public class Resp93007Hzxxb {

    private String sqdh;
    private String xxbbh;
    private String xxbzt;
    private String ztms;
    private String fpdm;
    private String fphm;
    private String xfmc;
    private String xfsh;
    private String gfmc;
    private String gfsh;
    private String invoicetype;
    /**
     * Form totals are held separately from the items. Nothing here checks them against the sum of
     * the fyxm amounts and taxes.
     */
    private BigDecimal hjje;
    private BigDecimal hjse;
    /**
     * zhsj is a String and date is a Date. Neither setter derives one from the other, so a caller
     * that needs both must set both.
     */
    private String zhsj;
    private Date date;
    /**
     * The getter returns the stored list itself, so changes made through it alter this form.
     */
    private List<Resp93007Fyxm> fyxm;

    public String getSqdh() {
        return sqdh;
    }

    public void setSqdh(String sqdh) {
        this.sqdh = sqdh;
    }

    public String getXxbbh() {
        return xxbbh;
    }

    public void setXxbbh(String xxbbh) {
        this.xxbbh = xxbbh;
    }

    public String getXxbzt() {
        return xxbzt;
    }

    public void setXxbzt(String xxbzt) {
        this.xxbzt = xxbzt;
    }

    public String getZtms() {
        return ztms;
    }

    public void setZtms(String ztms) {
        this.ztms = ztms;
    }

    public String getFpdm() {
        return fpdm;
    }

    public void setFpdm(String fpdm) {
        this.fpdm = fpdm;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getXfmc() {
        return xfmc;
    }

    public void setXfmc(String xfmc) {
        this.xfmc = xfmc;
    }

    public String getXfsh() {
        return xfsh;
    }

    public void setXfsh(String xfsh) {
        this.xfsh = xfsh;
    }

    public String getGfmc() {
        return gfmc;
    }

    public void setGfmc(String gfmc) {
        this.gfmc = gfmc;
    }

    public String getGfsh() {
        return gfsh;
    }

    public void setGfsh(String gfsh) {
        this.gfsh = gfsh;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public BigDecimal getHjje() {
        return hjje;
    }

    public void setHjje(BigDecimal hjje) {
        this.hjje = hjje;
    }

    public BigDecimal getHjse() {
        return hjse;
    }

    public void setHjse(BigDecimal hjse) {
        this.hjse = hjse;
    }

    public String getZhsj() {
        return zhsj;
    }

    public void setZhsj(String zhsj) {
        this.zhsj = zhsj;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public List<Resp93007Fyxm> getFyxm() {
        return fyxm;
    }

    public void setFyxm(List<Resp93007Fyxm> fyxm) {
        this.fyxm = fyxm;
    }
}
