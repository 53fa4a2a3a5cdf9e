/*
 * One line item of a red confirmation detail, held as plain fields with getters and setters.
 * Amounts use BigDecimal, while unit price, quantity and sl1 stay as text, so a caller that
 * computes with them must parse them first. The lines arrive in
 * RedConfirmDetailResponse.hzqrxxmxList.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;

/**
 * 乐企红字确认单明细行
 */
public class RedConfirmDetailItemResponse {

    /**
     * Both numbering fields are strings, so ordering or comparing them is textual unless a caller
     * parses them.
     */
    private String xh;
    private String lzmxxh;
    private String sphfwssflbm;
    private String hwhyslwfwmc;
    private String spfwjc;
    private String xmmc;
    private String ggxh;
    private String dw;
    /**
     * Price and quantity are kept as strings with no rounding or parsing, exactly as received.
     */
    private String fpspdj;
    private String fpspsl;
    /**
     * BigDecimal keeps the amount exact, for example 100.10 stays 100.10 with no binary rounding.
     */
    private BigDecimal je;
    /**
     * This is a string rather than a number, unlike je and se, so arithmetic on it needs parsing
     * first.
     */
    private String sl1;
    /**
     * This is BigDecimal like je, so the two can be added or compared without losing decimal
     * places.
     */
    private BigDecimal se;

    public String getXh() {
        return xh;
    }

    public void setXh(String xh) {
        this.xh = xh;
    }

    public String getLzmxxh() {
        return lzmxxh;
    }

    public void setLzmxxh(String lzmxxh) {
        this.lzmxxh = lzmxxh;
    }

    public String getSphfwssflbm() {
        return sphfwssflbm;
    }

    public void setSphfwssflbm(String sphfwssflbm) {
        this.sphfwssflbm = sphfwssflbm;
    }

    public String getHwhyslwfwmc() {
        return hwhyslwfwmc;
    }

    public void setHwhyslwfwmc(String hwhyslwfwmc) {
        this.hwhyslwfwmc = hwhyslwfwmc;
    }

    public String getSpfwjc() {
        return spfwjc;
    }

    public void setSpfwjc(String spfwjc) {
        this.spfwjc = spfwjc;
    }

    public String getXmmc() {
        return xmmc;
    }

    public void setXmmc(String xmmc) {
        this.xmmc = xmmc;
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

    public String getFpspdj() {
        return fpspdj;
    }

    public void setFpspdj(String fpspdj) {
        this.fpspdj = fpspdj;
    }

    public String getFpspsl() {
        return fpspsl;
    }

    public void setFpspsl(String fpspsl) {
        this.fpspsl = fpspsl;
    }

    public BigDecimal getJe() {
        return je;
    }

    public void setJe(BigDecimal je) {
        this.je = je;
    }

    public String getSl1() {
        return sl1;
    }

    public void setSl1(String sl1) {
        this.sl1 = sl1;
    }

    public BigDecimal getSe() {
        return se;
    }

    public void setSe(BigDecimal se) {
        this.se = se;
    }
}
