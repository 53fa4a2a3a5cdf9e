/*
 * Describes one detail line of a fully digital invoice request. It covers sequence and line type,
 * goods identity, quantity and pricing, tax, discount, preferential policy, coal and toll dates,
 * and a free JSON extension. Each field has a plain getter and setter with no validation or
 * derivation. Most carry a dynamicFiled key, but goodsCode, discountAmount, startDate, endDate and
 * extJson carry none.
 */
package kd.imc.bdm.common.openapi.alle;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 数电开票接口的发票明细行（对应发票明细分录 items）
 */
public class AllEInvoiceDetailDTO {

    /** 行号 */
    @BeanFieldAnnotation(dynamicFiled = "seq")
    private Integer seq;

    /** 行性质：0 正常行，1 折扣行，2 被折扣行 */
    @BeanFieldAnnotation(dynamicFiled = "rowtype")
    private int lineProperty;

    /** 商品编码（商品信息基础资料编码） */
    private String goodsCode;

    /** 商品名称 */
    @BeanFieldAnnotation(dynamicFiled = "goodsname")
    private String goodsName;

    /** 税收分类编码 */
    @BeanFieldAnnotation(dynamicFiled = "goodscode")
    private String revenueCode;

    /** 规格型号 */
    @BeanFieldAnnotation(dynamicFiled = "specification")
    private String specification;

    /** 单位 */
    @BeanFieldAnnotation(dynamicFiled = "unit")
    private String units;

    /** 数量 */
    @BeanFieldAnnotation(dynamicFiled = "num")
    private String quantity;

    /** 单价（不含税） */
    @BeanFieldAnnotation(dynamicFiled = "unitprice")
    private String price;

    /** 含税单价 */
    @BeanFieldAnnotation(dynamicFiled = "taxunitprice")
    private BigDecimal taxUnitPrice;

    /** 金额（不含税） */
    @BeanFieldAnnotation(dynamicFiled = "amount")
    private BigDecimal amount;

    /** 税率 */
    @BeanFieldAnnotation(dynamicFiled = "taxrate")
    private String taxRate;

    /** 税额 */
    @BeanFieldAnnotation(dynamicFiled = "tax")
    private BigDecimal taxAmount;

    /** 含税金额 */
    @BeanFieldAnnotation(dynamicFiled = "taxamount")
    private BigDecimal includeTaxAmount;

    /** 折扣金额，传入时自动拆出折扣行 */
    private BigDecimal discountAmount;

    /** 优惠政策标识（乐企编码） */
    @BeanFieldAnnotation(dynamicFiled = "zzstsgl")
    private String privilegeType;

    /** 煤炭种类代码 */
    @BeanFieldAnnotation(dynamicFiled = "coaltypecode")
    private String coalTypeCode;

    /** 通行费起始日期 yyyy-MM-dd HH:mm:ss */
    private String startDate;

    /** 通行费截止日期 yyyy-MM-dd HH:mm:ss */
    private String endDate;

    /** 明细业务拓展字段 */
    private JSONObject extJson;

    /**
     * seq is an Integer and stays null until set. lineProperty is an int and reads 0, a normal
     * line by its comment, when never set.
     */
    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    /**
     * goodsCode has no annotation, while revenueCode is the field tagged goodscode. Because the
     * names cross, a value for the goodscode key belongs in revenueCode.
     */
    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    /**
     * units is tagged unit, so the field name and key differ by one letter.
     */
    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * Quantity and unit price are Strings, while taxUnitPrice and the amounts are BigDecimal, and
     * nothing here parses or multiplies them. For 2 units at 50, the caller must supply the amount
     * 100.
     */
    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public BigDecimal getTaxUnitPrice() {
        return taxUnitPrice;
    }

    public void setTaxUnitPrice(BigDecimal taxUnitPrice) {
        this.taxUnitPrice = taxUnitPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * The tax rate is a String and is not applied to amount to produce taxAmount.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * taxAmount is tagged tax, while includeTaxAmount is tagged taxamount, so these names cross
     * when matching keys.
     */
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    /**
     * Unannotated and null by default. This class stores the value without creating any extra
     * line; the splitting the field comment mentions does not happen here.
     */
    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    /**
     * privilegeType is tagged zzstsgl, and its value is not checked against any list.
     */
    public String getPrivilegeType() {
        return privilegeType;
    }

    public void setPrivilegeType(String privilegeType) {
        this.privilegeType = privilegeType;
    }

    /**
     * The coal type code is stored as given; the coal quality readings live in a separate class
     * with no link from this line.
     */
    public String getCoalTypeCode() {
        return coalTypeCode;
    }

    public void setCoalTypeCode(String coalTypeCode) {
        this.coalTypeCode = coalTypeCode;
    }

    /**
     * Both dates are Strings, and the pattern in their comments is not parsed or checked here. A
     * start after the end is stored without error.
     */
    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * The JSONObject is returned by reference, so a caller that puts keys into it changes this
     * line's extension data.
     */
    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }
}
