/*
 * A plain bean with four string fields. It does not implement LqptRequest, so it has no request
 * path or response class of its own, and every value is sent exactly as set, with no checks.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

/**
 * 乐企红字确认单明细查询请求：纳税人识别号、销方税号、uuid、红字确认单编号
 */
public class RedConfirmDetailRequest {

    private String nsrsbh;
    private String xsfnsrsbh;
    private String uuid;
    private String hzqrdbh;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzqrdbh() {
        return hzqrdbh;
    }

    public void setHzqrdbh(String hzqrdbh) {
        this.hzqrdbh = hzqrdbh;
    }
}
