/*
 * A mutable invoice item for open-interface messages: line number, row type, goods and tax-class
 * codes, quantity and prices, amounts, discount, preferential-policy data, red-reversal query
 * values and a zero-rate flag. Fields with BeanFieldAnnotation name an item-entry field, often
 * under a different name. detailId, the discount fields, redPrice, remainRedQuantity, detailRowNo
 * and zeroTaxRateFlag carry none. The four int fields default to 0 and every other field to null.
 */
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 开放接口的发票明细；带注解的字段对应发票明细分录（items）的字段
 */
public class InvoiceDetailVo {

    /** 行号 */
    @BeanFieldAnnotation(dynamicFiled = "seq")
    private int seq;

    /** 调用方的明细 id */
    private String detailId;

    /** 行性质：0 正常行，1 折扣行，2 被折扣行 */
    @BeanFieldAnnotation(dynamicFiled = "rowtype")
    private int lineProperty;

    /** 商品编码（商品信息 number） */
    @BeanFieldAnnotation(dynamicFiled = "productcode")
    private String goodsCode;

    /** 商品名称 */
    @BeanFieldAnnotation(dynamicFiled = "goodsname")
    private String goodsName;

    /** 税收分类编码 */
    @BeanFieldAnnotation(dynamicFiled = "goodscode")
    private String revenueCode;

    /** 税收分类简称 */
    @BeanFieldAnnotation(dynamicFiled = "revenuename")
    private String revenueName;

    /** 规格型号 */
    @BeanFieldAnnotation(dynamicFiled = "specification")
    private String specification;

    /** 单位 */
    @BeanFieldAnnotation(dynamicFiled = "unit")
    private String units;

    /** 数量 */
    @BeanFieldAnnotation(dynamicFiled = "num")
    private String quantity;

    /** 不含税单价 */
    @BeanFieldAnnotation(dynamicFiled = "unitprice")
    private String price;

    /** 含税单价 */
    @BeanFieldAnnotation(dynamicFiled = "taxunitprice")
    private String includeTaxPrice;

    /** 不含税金额 */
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

    /** 折扣金额（开票时生成折扣行） */
    private BigDecimal discountAmount;

    /** 折扣率 */
    private String discountRate;

    /** 是否享受优惠政策：1 是，0 否 */
    @BeanFieldAnnotation(dynamicFiled = "taxpremark")
    private int privilegeFlag;

    /** 优惠政策内容 */
    @BeanFieldAnnotation(dynamicFiled = "zzstsgl")
    private String privilegeContent;

    /** 可红冲单价（查询返回） */
    private String redPrice;

    /** 剩余可红冲数量（查询返回） */
    private String remainRedQuantity;

    /** 明细行序号，从 1 开始（查询返回） */
    private int detailRowNo;

    /**
     * Primitive, so an unset line number reads as 0.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    /**
     * Maps to rowtype; as an int it reads 0 when unset, which is the code the field comment gives
     * a normal row, so a missing value cannot be told apart from a normal line.
     */
    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    /**
     * Maps to productcode, while revenueCode maps to goodscode: the names cross over, so a change
     * to either mapping must check the other.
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

    public String getRevenueName() {
        return revenueName;
    }

    public void setRevenueName(String revenueName) {
        this.revenueName = revenueName;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * units, quantity and price map to unit, num and unitprice; quantity and price are strings, so
     * no parsing or rounding happens here.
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

    /**
     * Maps to taxunitprice and is not set by the twelve-argument constructor.
     */
    public String getIncludeTaxPrice() {
        return includeTaxPrice;
    }

    public void setIncludeTaxPrice(String includeTaxPrice) {
        this.includeTaxPrice = includeTaxPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Maps to tax, while includeTaxAmount maps to taxamount: the entity field called taxamount
     * holds the tax-included amount, not this value.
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
     * Has no entity field name, so it is not mapped onto the item entry directly.
     */
    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    /**
     * Maps to taxpremark; as an int it reads 0 when unset, which is the code for no preferential
     * policy.
     */
    public int getPrivilegeFlag() {
        return privilegeFlag;
    }

    public void setPrivilegeFlag(int privilegeFlag) {
        this.privilegeFlag = privilegeFlag;
    }

    /**
     * Maps to the entity field zzstsgl and is set by the twelve-argument constructor.
     */
    public String getPrivilegeContent() {
        return privilegeContent;
    }

    public void setPrivilegeContent(String privilegeContent) {
        this.privilegeContent = privilegeContent;
    }

    /**
     * The red-reversal values are strings with no entity field name, so they are not mapped onto
     * the item entry.
     */
    public String getRedPrice() {
        return redPrice;
    }

    public void setRedPrice(String redPrice) {
        this.redPrice = redPrice;
    }

    public String getRemainRedQuantity() {
        return remainRedQuantity;
    }

    public void setRemainRedQuantity(String remainRedQuantity) {
        this.remainRedQuantity = remainRedQuantity;
    }

    /**
     * Reads 0 when unset; because set values start at 1, a 0 means no row number was given.
     */
    public int getDetailRowNo() {
        return detailRowNo;
    }

    public void setDetailRowNo(int detailRowNo) {
        this.detailRowNo = detailRowNo;
    }

    /** 零税率标识 */
    private String zeroTaxRateFlag;

    /**
     * Declaring the twelve-argument constructor removes Java's implicit no-argument one, so this
     * explicit constructor keeps bean creation through reflection and setters possible.
     */
    public InvoiceDetailVo() {
    }

    /**
     * Sets twelve fields in an order unlike the field order (revenueCode after taxAmount,
     * zeroTaxRateFlag last); nine parameters are Strings, so swapped arguments still compile. seq,
     * detailId, goodsCode, revenueName, includeTaxPrice, includeTaxAmount, the discount and red
     * fields, privilegeFlag and detailRowNo keep their defaults.
     */
    public InvoiceDetailVo(String goodsName, String specification, String units, String quantity, String price,
                           BigDecimal amount, String taxRate, BigDecimal taxAmount, String revenueCode, int lineProperty,
                           String privilegeContent, String zeroTaxRateFlag) {
        this.goodsName = goodsName;
        this.specification = specification;
        this.units = units;
        this.quantity = quantity;
        this.price = price;
        this.amount = amount;
        this.taxRate = taxRate;
        this.taxAmount = taxAmount;
        this.revenueCode = revenueCode;
        this.lineProperty = lineProperty;
        this.privilegeContent = privilegeContent;
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }

    /**
     * Has no entity field name and is written only by the twelve-argument constructor or its
     * setter.
     */
    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
