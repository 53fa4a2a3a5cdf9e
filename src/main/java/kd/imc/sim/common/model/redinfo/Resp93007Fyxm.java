/*
 * Plain mutable bean for one line item of a red information form in a 93007 download, held in the
 * fyxm list of Resp93007Hzxxb. Every field starts as null, and no setter validates or converts its
 * input.
 */
package kd.imc.sim.common.model.redinfo;

import java.math.BigDecimal;

/**
 * 红字信息表明细（93007 返回）
 */
public class Resp93007Fyxm {

    private String spmc;
    private String ggxh;
    private String dw;
    /**
     * Quantity, unit price, amount and tax are BigDecimal, while sl is a String, so the rate must
     * be parsed before any arithmetic with these values.
     */
    private BigDecimal spsl;
    private BigDecimal spdj;
    private BigDecimal je;
    private String sl;
    private BigDecimal se;
    private String spbm;
    /**
     * Kept as a raw string. Codes outside ZzstsglEnum pass through unchanged, and
     * ZzstsglEnum.getDescriptionByCode gives "" for them.
     */
    private String zzstsgl;
    private String lslbs;
    private String yhzcbs;

    public String getSpmc() {
        return spmc;
    }

    public void setSpmc(String spmc) {
        this.spmc = spmc;
    }

    public String getGgxh() {
        return ggxh;
    }

    public void setGgxh(String ggxh) {
        this.ggxh = ggxh;
    }

    public String getDw() {
        return dw;
    }

    public void setDw(String dw) {
        this.dw = dw;
    }

    public BigDecimal getSpsl() {
        return spsl;
    }

    public void setSpsl(BigDecimal spsl) {
        this.spsl = spsl;
    }

    public BigDecimal getSpdj() {
        return spdj;
    }

    public void setSpdj(BigDecimal spdj) {
        this.spdj = spdj;
    }

    public BigDecimal getJe() {
        return je;
    }

    public void setJe(BigDecimal je) {
        this.je = je;
    }

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public BigDecimal getSe() {
        return se;
    }

    public void setSe(BigDecimal se) {
        this.se = se;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public String getZzstsgl() {
        return zzstsgl;
    }

    public void setZzstsgl(String zzstsgl) {
        this.zzstsgl = zzstsgl;
    }

    public String getLslbs() {
        return lslbs;
    }

    public void setLslbs(String lslbs) {
        this.lslbs = lslbs;
    }

    public String getYhzcbs() {
        return yhzcbs;
    }

    public void setYhzcbs(String yhzcbs) {
        this.yhzcbs = yhzcbs;
    }
}
