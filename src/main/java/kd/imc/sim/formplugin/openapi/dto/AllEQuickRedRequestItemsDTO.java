/*
 * One red-reversal line of the quick red request, with plain accessors and no validation. Each
 * annotated field names the confirmation bill line field it fills, while the original sequence and
 * row number carry no mapping and stay on this object.
 */
package kd.imc.sim.formplugin.openapi.dto;

import java.math.BigDecimal;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 数电快捷红冲（ALLE.INVOICE.RED）的红冲明细；部分红冲时按原蓝票序号、行号或商品匹配蓝票行
 */
public class AllEQuickRedRequestItemsDTO {

    /** 行性质：0 正常行，1 折扣行，2 被折扣行 */
    @BeanFieldAnnotation(dynamicFiled = "rowtype")
    private int lineProperty;

    /** 原蓝票明细序号 */
    private String originalSeq;

    /** 原蓝票明细行号（从 1 开始） */
    private String originaldetailRowNo;

    /** 商品名称（不含简称） */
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

    /** 数量（负数） */
    @BeanFieldAnnotation(dynamicFiled = "num")
    private String quantity;

    /** 单价 */
    @BeanFieldAnnotation(dynamicFiled = "unitprice")
    private String price;

    /** 金额（不含税，负数） */
    @BeanFieldAnnotation(dynamicFiled = "amount")
    private BigDecimal amount;

    /** 税率 */
    @BeanFieldAnnotation(dynamicFiled = "taxrate")
    private String taxRate;

    /** 税额（负数） */
    @BeanFieldAnnotation(dynamicFiled = "tax")
    private BigDecimal taxAmount;

    /** 优惠政策（乐企编码） */
    @BeanFieldAnnotation(dynamicFiled = "zzstsgl")
    private String privilegeType;

    /**
     * An int field reads 0 when it is never set, which is the normal-row value.
     */
    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    /**
     * Both references to the blue line are unannotated text, and nothing here parses them or
     * checks their range.
     */
    public String getOriginalSeq() {
        return originalSeq;
    }

    public void setOriginalSeq(String originalSeq) {
        this.originalSeq = originalSeq;
    }

    public String getOriginaldetailRowNo() {
        return originaldetailRowNo;
    }

    public void setOriginaldetailRowNo(String originaldetailRowNo) {
        this.originaldetailRowNo = originaldetailRowNo;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    /**
     * revenueCode fills goodscode.
     */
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

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * Quantity and price are text mapped to num and unitprice, while amount and tax are
     * BigDecimal; this class runs no numeric or sign check.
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

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * The tax rate stays text and fills taxrate as sent, so a form such as "13%" or "0.13" is not
     * normalised here.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * taxAmount fills the line field tax, not taxamount.
     */
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * Fills zzstsgl with the code as sent.
     */
    public String getPrivilegeType() {
        return privilegeType;
    }

    public void setPrivilegeType(String privilegeType) {
        this.privilegeType = privilegeType;
    }
}
