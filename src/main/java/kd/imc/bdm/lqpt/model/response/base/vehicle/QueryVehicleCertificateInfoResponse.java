/*
 * The data part of the vehicle certificate query reply, which LqptService parses into this class
 * because QueryVehicleCertificateInfoRequest names it as the response class. It holds a list of
 * the nested VehicleCertificateInfo beans, each one certificate record. Every field is a String,
 * including counts, weights and dates, so a caller must parse them before any arithmetic or date
 * handling.
 */
package kd.imc.bdm.lqpt.model.response.base.vehicle;

import java.util.List;

/**
 * 乐企：机动车合格证信息查询结果
 */
public class QueryVehicleCertificateInfoResponse {

    /** 按车辆识别代号查到的合格证 */
    private List<VehicleCertificateInfo> clsbdhList;

    /**
     * Stays null when the reply has no list; the getter returns the stored list itself, not a
     * copy.
     */
    public List<VehicleCertificateInfo> getClsbdhList() {
        return clsbdhList;
    }

    public void setClsbdhList(List<VehicleCertificateInfo> clsbdhList) {
        this.clsbdhList = clsbdhList;
    }

    /**
     * 一张机动车合格证
     */
    public static class VehicleCertificateInfo {

        /** 车辆识别代号 */
        private String clsbdh;

        /** 车辆名称 */
        private String clmc;

        /** 厂牌型号 */
        private String cpxh1;

        /** 合格证编号 */
        private String hgzbh;

        /** 进口证明书号 */
        private String jkzmsh;

        /** 发动机号码 */
        private String fdjhm;

        /** 生产企业名称 */
        private String scqymc;

        /** 限乘人数 */
        private String xcrs;

        /** 额定载质量（千克） */
        private String edzzl;

        /** 车辆制造日期（yyyy-MM-dd HH:mm:ss） */
        private String clzzrq;

        /** 车辆识别代号 UUID */
        private String jdctzclsbdhuuid;

        /** 可开具机动车发票标志：Y 可以，N 不可以 */
        private String kkjjdcfpbz;

        /** 不可开具机动车发票的原因 */
        private String bkkjjdcfpyyms;

        /**
         * clsbdh here is the field named in the request, so each record can be matched to the
         * value that was queried.
         */
        public String getClsbdh() {
            return clsbdh;
        }

        public void setClsbdh(String clsbdh) {
            this.clsbdh = clsbdh;
        }

        public String getClmc() {
            return clmc;
        }

        public void setClmc(String clmc) {
            this.clmc = clmc;
        }

        public String getCpxh1() {
            return cpxh1;
        }

        public void setCpxh1(String cpxh1) {
            this.cpxh1 = cpxh1;
        }

        public String getHgzbh() {
            return hgzbh;
        }

        public void setHgzbh(String hgzbh) {
            this.hgzbh = hgzbh;
        }

        public String getJkzmsh() {
            return jkzmsh;
        }

        public void setJkzmsh(String jkzmsh) {
            this.jkzmsh = jkzmsh;
        }

        public String getFdjhm() {
            return fdjhm;
        }

        public void setFdjhm(String fdjhm) {
            this.fdjhm = fdjhm;
        }

        public String getScqymc() {
            return scqymc;
        }

        public void setScqymc(String scqymc) {
            this.scqymc = scqymc;
        }

        /**
         * Seat count is text, so "5" must be parsed before any numeric comparison.
         */
        public String getXcrs() {
            return xcrs;
        }

        public void setXcrs(String xcrs) {
            this.xcrs = xcrs;
        }

        /**
         * Load mass is text as well; there is no unit conversion or parsing here.
         */
        public String getEdzzl() {
            return edzzl;
        }

        public void setEdzzl(String edzzl) {
            this.edzzl = edzzl;
        }

        /**
         * The manufacture date is kept as a string; parsing it needs a formatter built for the
         * pattern in the field comment.
         */
        public String getClzzrq() {
            return clzzrq;
        }

        public void setClzzrq(String clzzrq) {
            this.clzzrq = clzzrq;
        }

        /**
         * This identifier is an opaque string that is stored and passed back without change.
         */
        public String getJdctzclsbdhuuid() {
            return jdctzclsbdhuuid;
        }

        public void setJdctzclsbdhuuid(String jdctzclsbdhuuid) {
            this.jdctzclsbdhuuid = jdctzclsbdhuuid;
        }

        /**
         * Only the flag string is stored, so a test such as "Y".equals(getKkjjdcfpbz()) treats
         * null, or any other value, as not allowed.
         */
        public String getKkjjdcfpbz() {
            return kkjjdcfpbz;
        }

        public void setKkjjdcfpbz(String kkjjdcfpbz) {
            this.kkjjdcfpbz = kkjjdcfpbz;
        }

        /**
         * The reason is free text, stored as received whatever the flag holds.
         */
        public String getBkkjjdcfpyyms() {
            return bkkjjdcfpyyms;
        }

        public void setBkkjjdcfpyyms(String bkkjjdcfpyyms) {
            this.bkkjjdcfpyyms = bkkjjdcfpyyms;
        }
    }
}
