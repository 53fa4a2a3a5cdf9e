/*
 * Lists the parameter-configuration items as constants, each fixing a config type, a config key
 * and a default. The three fields are final and set only by the constructor, so every constant
 * stays fixed. All values, defaults included, are strings, so a flag such as 1 or Y must be
 * compared as text.
 */
package kd.imc.bdm.common.enums;

/**
 * 参数配置（invsm_param_configuration）中的配置项：配置类型、配置键及未配置时的默认值
 */
public enum CacheKeyEnum {

    /** 自动合并时不要求自动开票即可推送（1 允许） */
    SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH("sim_bill", "auto_merge_1_allow_push", "0"),
    /** 推送单据未指定设备时随机选设备：ALL 或 {业务系统: 设备类型} 的 JSON；默认不随机 */
    SIM_BILL_RANDOM_EQUIPMENT("sim_bill", "random_equipment", "0"),
    /** 开票申请单审批工作流开关（Y 开启） */
    APPROVAL_WORK_FLOW_SWITCH("sim_bill", "approval_work_flow_switch", ""),
    /** 开票申请单审批工作流实现类 */
    APPROVAL_WORK_FLOW_CLASS("sim_bill", "approval_work_flow_class", ""),
    /** 推送明细中要去掉的特殊字符（逗号分隔） */
    SIM_REPLACE_SPCIAL_CHARACTERS("sim_bill", "replace_special_characters", ""),
    /** 数电快捷红冲自定义模式：1 时红字确认单编号不必等于请求流水号 */
    ALLE_QUICK_RED_CUSTOM_MODE("sim_openapi", "alle_quick_red_custom_mode", "0"),
    /** 接口开票前校验电子税局登录：0 时未登录也继续（只保存不提交） */
    API_CHECK_LOGIN("sim_openapi", "api_check_login", "1"),
    /** 账单中心开票的发票类型：1 纸质发票，2 电子发票，其他为数电发票 */
    SCII_INVOICE_TYPE("sim_bill", "scii_invoice_type", ""),
    /** 卷票作废生成版式文件（1 是）：是时单据作废前不把发票置为处理中 */
    VOLUME_INVOICE_CREATE_PDF("sim_invoice", "volume_invoice_create_pdf", "0"),
    /** 扫码开票时以二维码的发票类型为准（1 是） */
    SCAN_INVOICETYPE("scan_invoice", "scan_invoicetype", "0"),
    /** 负数匹配时关闭商品映射（1 关闭）：关闭时明细按商品信息（bdm_goods_info）取税收分类编码 */
    BILL_MATCH_GOODS_MAPPING_CLOSE("sim_bill", "bill_match_goods_mapping_close", "0");

    /**
     * The config type groups the keys; the constants above use sim_bill, sim_openapi, sim_invoice
     * and scan_invoice.
     */
    private final String configType;

    private final String configKey;

    /**
     * Four constants default to the empty string and API_CHECK_LOGIN to "1". The other six default
     * to "0", and none defaults to null.
     */
    private final String defaultValue;

    CacheKeyEnum(String configType, String configKey, String defaultValue) {
        this.configType = configType;
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
