/*
 * A plain bean of filter and paging values for a red confirmation list query. It does no
 * validation: every field is a String or a boxed Integer, so anything left unset stays null. It
 * does not implement LqptRequest, so it carries no request path or response class.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

/**
 * 乐企红字确认单列表查询请求：用户角色类型（yhjslx 0 销方 1 购方）、录入日期起止、状态、分页
 */
public class RedConfirmDownloadHeadRequest {

    /**
     * Every value is stored as text, so nothing checks length or format before it is sent.
     */
    private String nsrsbh;
    /**
     * Only the two values given in the class comment are documented; any other string is stored
     * just the same.
     */
    private String yhjslx;
    private String xsfnsrsbh;
    private String xsfmc;
    private String gmfnsrsbh;
    private String gmfmc;
    /**
     * This uses the same field name as RedConfirmDownloadHeadItem, so a value read from a list row
     * can be copied across directly.
     */
    private String hzfpxxqrdbh;
    /**
     * Both date bounds are kept as strings and never parsed here, so the caller decides their
     * format.
     */
    private String lrrqq;
    private String lrrqz;
    /**
     * The same field name appears in the list item and the detail response, so one status value
     * can be used across all three.
     */
    private String hzqrxxztDm;
    /**
     * Boxed types mean unset paging stays null rather than 0. The reply echoes pageNumber and
     * pageSize in RedConfirmDownloadHeadResponse.
     */
    private Integer pageNumber;
    private Integer pageSize;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getYhjslx() {
        return yhjslx;
    }

    public void setYhjslx(String yhjslx) {
        this.yhjslx = yhjslx;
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

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getLrrqq() {
        return lrrqq;
    }

    public void setLrrqq(String lrrqq) {
        this.lrrqq = lrrqq;
    }

    public String getLrrqz() {
        return lrrqz;
    }

    public void setLrrqz(String lrrqz) {
        this.lrrqz = lrrqz;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
