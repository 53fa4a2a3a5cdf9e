/*
 * The full record of one red confirmation, returned by the detail query. Every field of
 * RedConfirmDownloadHeadItem appears here with the same name and type, so a list row can be
 * matched to its detail by field. On top of those it adds the original invoice's code, dates,
 * totals and type codes, further status and date fields, and the line items in hzqrxxmxList. Dates
 * are kept as strings and amounts as BigDecimal; nothing is parsed or checked inside the class.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;
import java.util.List;

/**
 * 乐企红字确认单明细查询返回
 */
public class RedConfirmDetailResponse {

    /**
     * uuid and hzfpxxqrdbh have the same names as in the list row, which lets a caller tie a
     * detail back to the row it came from.
     */
    private String uuid;
    private String hzfpxxqrdbh;
    private String lrfsf;
    private String xsfnsrsbh;
    private String xsfmc;
    private String gmfnsrsbh;
    private String gmfmc;
    /**
     * The original invoice's code and number are both strings, so leading zeros survive exactly as
     * received.
     */
    private String lzfpdm;
    private String lzfphm;
    private String sfzzfpbz;
    /**
     * All four date fields in this class (lzkprq, hzkprq, lrrq, qrrq) are unparsed strings, so
     * comparing them is textual unless the caller converts them.
     */
    private String lzkprq;
    /**
     * The original totals are BigDecimal, matching hzcxje and hzcxse, so amounts can be compared
     * exactly with compareTo.
     */
    private BigDecimal lzhjje;
    private BigDecimal lzhjse;
    private String lzfppzDm;
    private String lzfpTdyslxDm;
    /**
     * These amounts share a name and type with RedConfirmDownloadHeadItem, so list and detail
     * values can be compared directly.
     */
    private BigDecimal hzcxje;
    private BigDecimal hzcxse;
    private String chyyDm;
    /**
     * The status code field is named as in the list request and list item, so one status value
     * applies to all three.
     */
    private String hzqrxxztDm;
    private String ykjhzfpbz;
    private String hzfphm;
    private String hzkprq;
    private String lrrq;
    private String qrrq;
    /**
     * This stays null until set, so guard against null before iterating; each element is one
     * RedConfirmDetailItemResponse.
     */
    private List<RedConfirmDetailItemResponse> hzqrxxmxList;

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

    public String getLzfpdm() {
        return lzfpdm;
    }

    public void setLzfpdm(String lzfpdm) {
        this.lzfpdm = lzfpdm;
    }

    public String getLzfphm() {
        return lzfphm;
    }

    public void setLzfphm(String lzfphm) {
        this.lzfphm = lzfphm;
    }

    public String getSfzzfpbz() {
        return sfzzfpbz;
    }

    public void setSfzzfpbz(String sfzzfpbz) {
        this.sfzzfpbz = sfzzfpbz;
    }

    public String getLzkprq() {
        return lzkprq;
    }

    public void setLzkprq(String lzkprq) {
        this.lzkprq = lzkprq;
    }

    public BigDecimal getLzhjje() {
        return lzhjje;
    }

    public void setLzhjje(BigDecimal lzhjje) {
        this.lzhjje = lzhjje;
    }

    public BigDecimal getLzhjse() {
        return lzhjse;
    }

    public void setLzhjse(BigDecimal lzhjse) {
        this.lzhjse = lzhjse;
    }

    public String getLzfppzDm() {
        return lzfppzDm;
    }

    public void setLzfppzDm(String lzfppzDm) {
        this.lzfppzDm = lzfppzDm;
    }

    public String getLzfpTdyslxDm() {
        return lzfpTdyslxDm;
    }

    public void setLzfpTdyslxDm(String lzfpTdyslxDm) {
        this.lzfpTdyslxDm = lzfpTdyslxDm;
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

    public String getChyyDm() {
        return chyyDm;
    }

    public void setChyyDm(String chyyDm) {
        this.chyyDm = chyyDm;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public String getYkjhzfpbz() {
        return ykjhzfpbz;
    }

    public void setYkjhzfpbz(String ykjhzfpbz) {
        this.ykjhzfpbz = ykjhzfpbz;
    }

    public String getHzfphm() {
        return hzfphm;
    }

    public void setHzfphm(String hzfphm) {
        this.hzfphm = hzfphm;
    }

    public String getHzkprq() {
        return hzkprq;
    }

    public void setHzkprq(String hzkprq) {
        this.hzkprq = hzkprq;
    }

    public String getLrrq() {
        return lrrq;
    }

    public void setLrrq(String lrrq) {
        this.lrrq = lrrq;
    }

    public String getQrrq() {
        return qrrq;
    }

    public void setQrrq(String qrrq) {
        this.qrrq = qrrq;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in this
     * object.
     */
    public List<RedConfirmDetailItemResponse> getHzqrxxmxList() {
        return hzqrxxmxList;
    }

    public void setHzqrxxmxList(List<RedConfirmDetailItemResponse> hzqrxxmxList) {
        this.hzqrxxmxList = hzqrxxmxList;
    }
}
