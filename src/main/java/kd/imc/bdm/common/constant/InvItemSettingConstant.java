/*
 * Wraps the business types that each have their own switch field on the invoicing item setting.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票项设置（bdm_inv_item_setting）常量：开票项映射按业务类型分别开关
 */
public class InvItemSettingConstant {

    /**
     * 开票项映射适用的业务类型，value 为设置上对应的开关字段
     */
    public enum BusTypeEnum {
        /** 开票申请单新增（接口推送） */
        ORGINAL_BILL_NEW("originalbillnew"),
        /** 开票申请单匹配 */
        ORGINAL_BILL_MATCH("originalbillmatch");

        private final String value;

        BusTypeEnum(String value) {
            this.value = value;
        }

        /**
         * Returns the switch field name, for example "originalbillmatch" for ORGINAL_BILL_MATCH.
         */
        public String getValue() {
            return value;
        }
    }
}
