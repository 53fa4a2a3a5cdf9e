/*
 * Holds the applicant codes for red information forms.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 红字信息表、红字确认单常量
 */
public class RedInfoConstant {

    /**
     * 申请方
     */
    public enum ApplicantEnum {
        /** 购方申请，已抵扣 */
        BUYERDEDUCTED("0"),
        /** 购方申请，未抵扣 */
        BUYERNODEDUCTED("1"),
        /** 销方申请 */
        SALER("2");

        /**
         * Three string codes; BillDetailNewVo.applicant is a plain string with no tie to them.
         */
        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
