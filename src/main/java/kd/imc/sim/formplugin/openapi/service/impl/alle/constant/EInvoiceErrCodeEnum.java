/*
 * Defines the result codes for invoice validation, mostly the checks on red-offset invoices
 * written against an original blue invoice. Each constant pairs a numeric code string with a
 * MultiLangEnumBridge, which holds the default Chinese text, a resource key and the project name
 * "imc-sim-webapi". getCode exposes the code, and getMsg turns the bridge into display text. A few
 * messages are patterns with positional placeholders that the caller must fill in.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.constant;

import kd.imc.bdm.common.constant.MultiLangEnumBridge;

/**
 * Constants are looked up by their identifier, so a new code only needs a new constant with its
 * own code string and resource key.
 */
public enum EInvoiceErrCodeEnum {
    //成功
    OK("0", new MultiLangEnumBridge("成功", "EInvoiceErrCodeEnum_0", "imc-sim-webapi")),

    //自定义异常
    ERROR("-10001", new MultiLangEnumBridge("", "EInvoiceErrCodeEnum_1", "imc-sim-webapi")),

    /**
     * This discount-versus-line-amount check sits outside the red-offset group that follows.
     */
    AllE_10201("10201", new MultiLangEnumBridge("折扣金额大于明细金额。", "EInvoiceErrCodeEnum_2", "imc-sim-webapi")),

    /**
     * 全电,校验类 红冲类
     */
    AllE_RED_20019("20019", new MultiLangEnumBridge("超过可红冲限额。", "EInvoiceErrCodeEnum_3", "imc-sim-webapi")),
    AllE_RED_20020("20020", new MultiLangEnumBridge("单价不为空时，数量不能为0", "EInvoiceErrCodeEnum_4", "imc-sim-webapi")),
    AllE_RED_20021("20021", new MultiLangEnumBridge("数量不为空时，单价不能为0", "EInvoiceErrCodeEnum_5", "imc-sim-webapi")),
    AllE_RED_20022("20022", new MultiLangEnumBridge("数量乘以单价得到的金额与单据金额不一致，请检查。", "EInvoiceErrCodeEnum_6", "imc-sim-webapi")),
    AllE_RED_20023("20023", new MultiLangEnumBridge("未找到可匹配的蓝票明细。", "EInvoiceErrCodeEnum_7", "imc-sim-webapi")),
    AllE_RED_20024("20024", new MultiLangEnumBridge("红冲税率不能为空。", "EInvoiceErrCodeEnum_8", "imc-sim-webapi")),
    AllE_RED_20025("20025", new MultiLangEnumBridge("“剩余可红冲金额”为0，不可红冲。", "EInvoiceErrCodeEnum_9", "imc-sim-webapi")),
    AllE_RED_20026("20026", new MultiLangEnumBridge("“蓝票”不存在，不可红冲。", "EInvoiceErrCodeEnum_10", "imc-sim-webapi")),
    AllE_RED_20027("20027", new MultiLangEnumBridge("明细“红冲金额”大于原蓝票明细“金额”，不能红冲。", "EInvoiceErrCodeEnum_11", "imc-sim-webapi")),
    AllE_RED_20028("20028", new MultiLangEnumBridge("红冲“销方税号”与蓝票“销方税号”不一致，请检查。", "EInvoiceErrCodeEnum_12", "imc-sim-webapi")),
    AllE_RED_20029("20029", new MultiLangEnumBridge("“原蓝票”是“专票”，不能红冲“数电普票”。", "EInvoiceErrCodeEnum_13", "imc-sim-webapi")),
    AllE_RED_20030("20030", new MultiLangEnumBridge("“原蓝票”是“普票”，不能红冲“数电专票”。", "EInvoiceErrCodeEnum_14", "imc-sim-webapi")),
    AllE_RED_20031("20031", new MultiLangEnumBridge("“合计金额”与“明细累加金额”不一致，请检查。", "EInvoiceErrCodeEnum_15", "imc-sim-webapi")),
    AllE_RED_20032("20032", new MultiLangEnumBridge("红冲金额不能为0。", "EInvoiceErrCodeEnum_16", "imc-sim-webapi")),
    AllE_RED_20033("20033", new MultiLangEnumBridge("蓝票不存在，从税局查询同步蓝票失败。", "EInvoiceErrCodeEnum_17", "imc-sim-webapi")),
    AllE_RED_20034("20034", new MultiLangEnumBridge("红票明细“金额”应小于等于0。", "EInvoiceErrCodeEnum_18", "imc-sim-webapi")),
    AllE_RED_20035("20035", new MultiLangEnumBridge("红票明细“数量”应小于等于0。", "EInvoiceErrCodeEnum_19", "imc-sim-webapi")),
    AllE_RED_20036("20036", new MultiLangEnumBridge("红票明细“金额”应小于等于0。", "EInvoiceErrCodeEnum_20", "imc-sim-webapi")),
    AllE_RED_20037("20037", new MultiLangEnumBridge("该蓝票“已红冲”，请检查数据。", "EInvoiceErrCodeEnum_21", "imc-sim-webapi")),
    AllE_RED_20038("20038", new MultiLangEnumBridge("红票明细税率与原蓝票明细税率不一致[0、0.01、0.015、0.03、0.04、0.05、0.09、0.10、0.11、0.13、0.16、0.17]", "EInvoiceErrCodeEnum_22", "imc-sim-webapi")),
    AllE_RED_20039("20039", new MultiLangEnumBridge("红冲发票与蓝票的“特殊票种”信息不一致，请检查。", "EInvoiceErrCodeEnum_23", "imc-sim-webapi")),
    AllE_RED_20040("20040", new MultiLangEnumBridge("部分红冲“原蓝票序号”不能是折扣行序号。", "EInvoiceErrCodeEnum_24", "imc-sim-webapi")),
    AllE_RED_20042("20042",new MultiLangEnumBridge("已超出对应蓝票明细的“剩余可红冲金额”。", "EInvoiceErrCodeEnum_26", "imc-sim-webapi")),
    /**
     * %1$s is the row number of the original blue invoice line and %2$s that line's value. getMsg
     * returns the pattern unformatted, so callers must substitute both arguments.
     */
    AllE_RED_20043("20043",new MultiLangEnumBridge("与原蓝票明细第%1$s行的“规格型号”%2$s不一致", "EInvoiceErrCodeEnum_27", "imc-sim-webapi")),
    AllE_RED_20044("20044",new MultiLangEnumBridge("与原蓝票明细第%1$s行的“单位”%2$s不一致", "EInvoiceErrCodeEnum_28", "imc-sim-webapi")),
	AllE_RED_20045("20045",new MultiLangEnumBridge("与原蓝票明细第%1$s行的“商品名称”%2$s不一致", "EInvoiceErrCodeEnum_29", "imc-sim-webapi")),
	/**
	 * This pattern takes three arguments: the row number, the unit price sent, and the unit price
	 * allowed for red-offset.
	 */
	AllE_RED_20046("20046",new MultiLangEnumBridge("第%1$s行传输的单价%2$s与可红冲单价%3$s不一致，请核实后提交", "EInvoiceErrCodeEnum_30", "imc-sim-webapi"));

    /**
     * The code is held as text, so callers compare it as a string, for example "0" for OK rather
     * than the number 0.
     */
    private String code;
    /**
     * The constructor always replaces this initial null, so every constant has a bridge.
     */
    private MultiLangEnumBridge bridge = null;

    EInvoiceErrCodeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * The text is loaded through the bridge on every call rather than stored in the enum, so each
     * call reflects whatever the bridge resolves at that moment.
     */
    public String getMsg() {
        return this.bridge.loadKDString();
    }
}
