/*
 * Holds the select list for goods info and the codes of push match rules. SELECT_PROPERTIES is one
 * comma-separated string with no spaces, naming nine fields and starting with id.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 商品信息（bdm_goods_info）
 */
public class GoodsInfoConstant {

    /** 开票补全商品信息时取的字段 */
    public static final String SELECT_PROPERTIES = "id,number,name,specifications,unit,taxrate,taxcode,privilegetype,createorg";

    /** 单据推送时明细匹配商品的规则 */
    public enum PushMatchRulesEnum {
        /** 按商品信息匹配 */
        GOODS_INFO("1"),
        /** 按物料默认映射 */
        DEFAULT_MATERIAL("2");

        /**
         * The codes are the strings "1" and "2", not numbers.
         */
        private final String code;

        PushMatchRulesEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
