/*
 * Carries the query fields for downloading red information forms: eleven string fields whose
 * accessors reuse the same underscored, abbreviated names, such as getKjf_jh and setKjf_jh. It is
 * a plain mutable bean that sets no defaults and does not trim or check values, so whatever the
 * caller sets is held unchanged.
 */
package kd.imc.sim.common.dto.redinfo;

/**
 * 红字信息表下载请求（93007）
 */
public class RedInfoDownloadRequestDTO {

    /**
     * Accessor names are built directly from the field names, so renaming a field also renames its
     * getter and setter, and every caller of them must change too.
     */
    private String kjf_jh;
    private String kjf_nsrsbh;
    private String kjf_sbbh;
    private String qstkrq;
    private String jstkrq;
    private String xhf_nsrsbh;
    private String ghf_nsrsbh;
    private String xxbbh;
    private String xzfw;
    private String yqzt;
    private String fpzl;

    public String getKjf_jh() {
        return kjf_jh;
    }

    public void setKjf_jh(String kjf_jh) {
        this.kjf_jh = kjf_jh;
    }

    public String getKjf_nsrsbh() {
        return kjf_nsrsbh;
    }

    public void setKjf_nsrsbh(String kjf_nsrsbh) {
        this.kjf_nsrsbh = kjf_nsrsbh;
    }

    public String getKjf_sbbh() {
        return kjf_sbbh;
    }

    public void setKjf_sbbh(String kjf_sbbh) {
        this.kjf_sbbh = kjf_sbbh;
    }

    public String getQstkrq() {
        return qstkrq;
    }

    public void setQstkrq(String qstkrq) {
        this.qstkrq = qstkrq;
    }

    public String getJstkrq() {
        return jstkrq;
    }

    public void setJstkrq(String jstkrq) {
        this.jstkrq = jstkrq;
    }

    public String getXhf_nsrsbh() {
        return xhf_nsrsbh;
    }

    public void setXhf_nsrsbh(String xhf_nsrsbh) {
        this.xhf_nsrsbh = xhf_nsrsbh;
    }

    public String getGhf_nsrsbh() {
        return ghf_nsrsbh;
    }

    public void setGhf_nsrsbh(String ghf_nsrsbh) {
        this.ghf_nsrsbh = ghf_nsrsbh;
    }

    public String getXxbbh() {
        return xxbbh;
    }

    public void setXxbbh(String xxbbh) {
        this.xxbbh = xxbbh;
    }

    public String getXzfw() {
        return xzfw;
    }

    public void setXzfw(String xzfw) {
        this.xzfw = xzfw;
    }

    public String getYqzt() {
        return yqzt;
    }

    public void setYqzt(String yqzt) {
        this.yqzt = yqzt;
    }

    public String getFpzl() {
        return fpzl;
    }

    public void setFpzl(String fpzl) {
        this.fpzl = fpzl;
    }
}
