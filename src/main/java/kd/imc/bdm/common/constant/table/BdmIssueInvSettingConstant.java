/*
 * Holds the two string values a setting for over-long fields can take.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 开票设置（bdm_issue_inv_setting）的取值
 */
public class BdmIssueInvSettingConstant {

    /** 字段超长的处理方式（fieldtolong、pricetolong） */
    public enum FieldToLongValueEnum {
        /** 超长时提示 */
        TO_LONG_HINT("1"),
        /** 超长时截取或拆分 */
        TO_LONG_SPLIT("2");

        /**
         * Compare the stored setting with getValue(), a string such as "2", not with the enum
         * name.
         */
        private final String value;

        FieldToLongValueEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
