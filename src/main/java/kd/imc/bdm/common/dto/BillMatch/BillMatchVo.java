/*
 * Describes one bill to be matched, with plain accessors over header values, a list of
 * MatchBillDetailVo lines, two rule strings, two JSON objects and a callback address. TEXTFIELD
 * lists six property names that are all fields of this class, so a name-based reader such as
 * MatchBillDetailVo.getPropertyValue can fetch each of them from an instance. Nothing here checks
 * or links the values, and items, the rules and the JSON objects stay null until their setters are
 * called.
 */
package kd.imc.bdm.common.dto.BillMatch;

import java.util.List;
import com.alibaba.fastjson.JSONObject;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 负数单据匹配原蓝票的请求：一张负数单据
 */
public class BillMatchVo {

    /** 总是带入表头扩展数据的字段 */
    public static final String[] TEXTFIELD = {"billNo", "redReason", "salerTaxNo", "buyerTaxNo", "buyerName", "invoiceType"};

    /** 单据编号 */
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String billNo;

    /** 红冲原因 */
    @BeanFieldAnnotation(dynamicFiled = "redreason")
    private String redReason;

    /** 组织编码 */
    private String orgCode;

    /** 销方税号 */
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String salerTaxNo;

    /** 销方名称 */
    private String sellerName;

    /** 购方税号 */
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxNo;

    /** 购方名称 */
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;

    /** 指定的原蓝票代码 */
    @BeanFieldAnnotation(dynamicFiled = "blueinvoicecode")
    private String blueInvoiceCode;

    /** 指定的原蓝票号码 */
    @BeanFieldAnnotation(dynamicFiled = "blueinvoiceno")
    private String blueInvoiceNo;

    /** 发票种类 */
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;

    /** 负数明细 */
    private List<MatchBillDetailVo> items;

    /** 商品信息回填规则 */
    private String fillValueRule;

    /** 商品匹配规则 */
    private String pushMatchRules;

    /** 扩展字段 */
    private JSONObject extJson;

    /** 按匹配配置取的表头字段 */
    private JSONObject headExtJson;

    /** 匹配结果回调地址 */
    private String callbackUrl;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    /**
     * orgCode has no BeanFieldAnnotation, unlike billNo or buyerName, and it is not among the
     * TEXTFIELD names.
     */
    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * The property is spelled salerTaxNo, and TEXTFIELD uses that spelling, so a lookup by the
     * name sellerTaxNo would not find it. sellerName is a separate field with no annotation.
     */
    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    /**
     * Code and number are independent fields; nothing here requires both to be set together.
     */
    public String getBlueInvoiceCode() {
        return blueInvoiceCode;
    }

    public void setBlueInvoiceCode(String blueInvoiceCode) {
        this.blueInvoiceCode = blueInvoiceCode;
    }

    public String getBlueInvoiceNo() {
        return blueInvoiceNo;
    }

    public void setBlueInvoiceNo(String blueInvoiceNo) {
        this.blueInvoiceNo = blueInvoiceNo;
    }

    /**
     * One of the six TEXTFIELD names, kept as text.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Returns the stored list itself, so lines added through it become part of this request; it is
     * null until setItems is called.
     */
    public List<MatchBillDetailVo> getItems() {
        return items;
    }

    public void setItems(List<MatchBillDetailVo> items) {
        this.items = items;
    }

    public String getFillValueRule() {
        return fillValueRule;
    }

    public void setFillValueRule(String fillValueRule) {
        this.fillValueRule = fillValueRule;
    }

    public String getPushMatchRules() {
        return pushMatchRules;
    }

    public void setPushMatchRules(String pushMatchRules) {
        this.pushMatchRules = pushMatchRules;
    }

    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }

    /**
     * Separate from extJson: setting one leaves the other unchanged, and both hand back the stored
     * object, not a copy.
     */
    public JSONObject getHeadExtJson() {
        return headExtJson;
    }

    public void setHeadExtJson(JSONObject headExtJson) {
        this.headExtJson = headExtJson;
    }

    /**
     * Stored as plain text with no format check.
     */
    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
