/*
 * One row of the red confirmation list query, a flat bean whose fields all reappear with the same
 * names and types in RedConfirmDetailResponse. It carries identifiers, seller and buyer, the
 * original invoice number, amounts, status and entry date, but no line items, so the detail query
 * is needed for lines. Nothing is parsed or checked inside the class.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;

/**
 * 乐企红字确认单列表行
 */
public class RedConfirmDownloadHeadItem {

    /**
     * uuid and hzfpxxqrdbh are the two identifiers also held by the detail response, which makes
     * them the natural keys for a follow-up lookup.
     */
    private String uuid;
    private String hzfpxxqrdbh;
    private String lrfsf;
    private String xsfnsrsbh;
    private String xsfmc;
    private String gmfnsrsbh;
    private String gmfmc;
    /**
     * Only the original invoice number is kept here; its code and date exist only in the detail
     * response.
     */
    private String lzfphm;
    /**
     * Amounts are BigDecimal, so sums over many rows stay exact; compare them with compareTo
     * rather than equals, because 1.0 and 1.00 differ under equals.
     */
    private BigDecimal hzcxje;
    private BigDecimal hzcxse;
    private String hzqrxxztDm;
    /**
     * The entry date is kept as an unparsed string, just as in the detail response.
     */
    private String lrrq;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getLrfsf() {
        return lrfsf;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getGmfmc() {
        return gmfmc;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
    }

    public String getLzfphm() {
        return lzfphm;
    }

    public void setLzfphm(String lzfphm) {
        this.lzfphm = lzfphm;
    }

    public BigDecimal getHzcxje() {
        return hzcxje;
    }

    public void setHzcxje(BigDecimal hzcxje) {
        this.hzcxje = hzcxje;
    }

    public BigDecimal getHzcxse() {
        return hzcxse;
    }

    public void setHzcxse(BigDecimal hzcxse) {
        this.hzcxse = hzcxse;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public String getLrrq() {
        return lrrq;
    }

    public void setLrrq(String lrrq) {
        this.lrrq = lrrq;
    }
}
