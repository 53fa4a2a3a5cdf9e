/*
 * Holds one invoice-request line as a mutable bean. Each property has a plain getter and setter,
 * and the only logic is in the nine-argument constructor, which builds a discount line and works
 * out the exclusive, inclusive and remaining amounts from one input amount and a tax amount. No
 * setter keeps amount, taxAmount and includeTaxAmount in step with one another, so a caller that
 * changes one must update the others itself. Most properties carry a BeanFieldAnnotation naming
 * their entry field; detailId, originaldetailRowNo, detailRowNo and extJson carry none.
 */
package kd.imc.bdm.common.dto;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.math.BigDecimal;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 开票申请单明细（推送报文的 billDetail 行）。带注解的属性对应 sim_original_bill_item 分录字段：amount 为不含税金额、taxAmount 为税额、includeTaxAmount 为含税金额（由明细校验按含税标志算好）。
 */
public class BillDetailVo implements Serializable {

    /** 商品名称（开票名称） */
    @BeanFieldAnnotation(dynamicFiled = "goodsname")
    private String goodsName;

    /** 商品编码（业务系统的物料或商品编码） */
    @BeanFieldAnnotation(dynamicFiled = "goodsnumber")
    private String goodsCode;

    /** 税收分类编码 */
    @BeanFieldAnnotation(dynamicFiled = "goodscode")
    private String revenueCode;

    /** 税收分类简称 */
    @BeanFieldAnnotation(dynamicFiled = "revenuename")
    private String revenueName;

    /** 规格型号 */
    @BeanFieldAnnotation(dynamicFiled = "specification")
    private String specification;

    /** 计量单位 */
    @BeanFieldAnnotation(dynamicFiled = "unit")
    private String units;

    /** 数量 */
    @BeanFieldAnnotation(dynamicFiled = "num")
    private String quantity;

    /** 单价（按含税标志为含税或不含税单价） */
    @BeanFieldAnnotation(dynamicFiled = "unitprice")
    private String price;

    /** 含税单价 */
    @BeanFieldAnnotation(dynamicFiled = "taxunitprice")
    private String includeTaxPrice;

    /** 金额：推送时按含税标志，校验后为不含税金额 */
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

    /** 扣除额 */
    @BeanFieldAnnotation(dynamicFiled = "deduction")
    private BigDecimal deduction;

    /** 行性质：0 正常行，1 折扣行，2 被折扣行 */
    @BeanFieldAnnotation(dynamicFiled = "rowtype")
    private int lineProperty;

    /** 优惠政策标识：0 不使用，1 使用 */
    @BeanFieldAnnotation(dynamicFiled = "taxpremark")
    private Integer privilegeFlag;

    /** 增值税特殊管理 */
    @BeanFieldAnnotation(dynamicFiled = "zzstsgl")
    private String privilegeContent;

    /** 零税率标识 */
    @BeanFieldAnnotation(dynamicFiled = "zerotaxmark")
    private String zeroTaxMark;

    /** 物料类型 */
    @BeanFieldAnnotation(dynamicFiled = "materialtype")
    private String materialType;

    /** 业务系统明细 id */
    private String detailId;

    /** 来源明细 id */
    @BeanFieldAnnotation(dynamicFiled = "billsourceid")
    private String billSourceId;

    /** 开票前的商品名称 */
    @BeanFieldAnnotation(dynamicFiled = "origoodsname")
    private String oriGoodsName;

    /** 开票前的数量 */
    @BeanFieldAnnotation(dynamicFiled = "orinum")
    private String oriNum;

    /** 开票前的单位 */
    @BeanFieldAnnotation(dynamicFiled = "oriunit")
    private String oriUnit;

    /** 开票前的单价 */
    @BeanFieldAnnotation(dynamicFiled = "oriunitprice")
    private String oriUnitPrice;

    /** 原蓝票明细序号 */
    @BeanFieldAnnotation(dynamicFiled = "originseq")
    private Integer originalSeq;

    /** 原蓝票明细行号（报文字段） */
    private Integer originaldetailRowNo;

    /** 明细行号（整单折扣生成折扣行时使用） */
    private int detailRowNo;

    /** 剩余可开金额 */
    @BeanFieldAnnotation(dynamicFiled = "remainvalidamount")
    private BigDecimal remainAmount;

    /** 匹配到的商品信息 */
    @BeanFieldAnnotation(dynamicFiled = "goodsid")
    private Long goodsId;

    /** 扩展字段1 */
    @BeanFieldAnnotation(dynamicFiled = "extrafield")
    private String extraField;

    /** 扩展字段2 */
    @BeanFieldAnnotation(dynamicFiled = "extrafield2")
    private String extraField2;

    /** 扩展字段3 */
    @BeanFieldAnnotation(dynamicFiled = "extrafield3")
    private String extraField3;

    /** 扩展字段4 */
    @BeanFieldAnnotation(dynamicFiled = "extrafield4")
    private String extraField4;

    /** 扩展字段5 */
    @BeanFieldAnnotation(dynamicFiled = "extrafield5")
    private String extraField5;

    /** 明细扩展字段 json（按字段标识回填） */
    private JSONObject extJson;

    /**
     * Sets every reference field to null and sets lineProperty and detailRowNo to 0, which is the
     * normal-line value. A bean filled through setters therefore starts as a normal line with no
     * amounts, and reading any BigDecimal before it is set yields null.
     */
    public BillDetailVo() {
    }

    /**
     * 整单折扣生成折扣行
     *
     * @param goodsName        商品名称
     * @param amount           折扣金额（含税标志为 1 时为含税金额）
     * @param taxRate          税率
     * @param taxAmount        折扣税额
     * @param revenueCode      税收分类编码
     * @param revenueName      税收分类简称
     * @param privilegeFlag    优惠政策标识
     * @param privilegeContent 增值税特殊管理
     * @param includeTaxFlag   含税标志
     */
    public BillDetailVo(String goodsName, BigDecimal amount, String taxRate, BigDecimal taxAmount, String revenueCode,
                        String revenueName, int privilegeFlag, String privilegeContent, int includeTaxFlag) {
        // The arguments cover name, rate, codes and policy only. Specification, units, quantity,
        // price, goodsCode, detailRowNo and the ids stay unset, so the caller must fill any of
        // them it needs afterwards.
        this.goodsName = goodsName;
        this.taxRate = taxRate;
        this.revenueCode = revenueCode;
        this.revenueName = revenueName;
        // The int argument is boxed into the Integer field, so a line built here never has a null
        // privilegeFlag, unlike one from the no-argument constructor.
        this.privilegeFlag = privilegeFlag;
        this.privilegeContent = privilegeContent;
        // Forced to 1, the discount-line value, whatever the other arguments are.
        this.lineProperty = 1;
        // Stored unchanged and used by both branches below, so taxAmount and amount must both be
        // non-null, or the subtract or add throws NullPointerException.
        this.taxAmount = taxAmount;
        // Only exactly 1 counts as tax-inclusive; 0, 2 or any other value takes the exclusive
        // branch. Inclusive example: amount -113 and tax -13 give includeTaxAmount -113 and amount
        // -100.
        if (includeTaxFlag == 1) {
            this.includeTaxAmount = amount;
            this.amount = amount.subtract(taxAmount);
        } else {
            // Exclusive example: amount -100 with tax -13 keeps amount -100 and gives
            // includeTaxAmount -113.
            this.amount = amount;
            this.includeTaxAmount = amount.add(taxAmount);
        }
        // The remaining amount uses the same basis as the input: -113 in the inclusive example
        // above and -100 in the exclusive one. Later changes to amount or includeTaxAmount through
        // setters do not update it.
        this.remainAmount = includeTaxFlag == 1 ? this.includeTaxAmount : this.amount;
    }
    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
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
     * Kept as text, like price, includeTaxPrice and the ori* values, so it must be parsed before
     * any arithmetic; the money fields are BigDecimal instead.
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

    public String getIncludeTaxPrice() {
        return includeTaxPrice;
    }

    public void setIncludeTaxPrice(String includeTaxPrice) {
        this.includeTaxPrice = includeTaxPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Replaces only this value; taxAmount, includeTaxAmount and remainAmount keep their old
     * values. The relation amount = includeTaxAmount - taxAmount set by the discount constructor
     * holds only if the caller updates all of them together.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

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

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    /**
     * Primitive int, so an unset line reads 0 rather than null.
     */
    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    /**
     * May return null for a setter-filled line, and unboxing that into an int throws
     * NullPointerException.
     */
    public Integer getPrivilegeFlag() {
        return privilegeFlag;
    }

    public void setPrivilegeFlag(Integer privilegeFlag) {
        this.privilegeFlag = privilegeFlag;
    }

    public String getPrivilegeContent() {
        return privilegeContent;
    }

    public void setPrivilegeContent(String privilegeContent) {
        this.privilegeContent = privilegeContent;
    }

    public String getZeroTaxMark() {
        return zeroTaxMark;
    }

    public void setZeroTaxMark(String zeroTaxMark) {
        this.zeroTaxMark = zeroTaxMark;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public String getBillSourceId() {
        return billSourceId;
    }

    public void setBillSourceId(String billSourceId) {
        this.billSourceId = billSourceId;
    }

    public String getOriGoodsName() {
        return oriGoodsName;
    }

    public void setOriGoodsName(String oriGoodsName) {
        this.oriGoodsName = oriGoodsName;
    }

    public String getOriNum() {
        return oriNum;
    }

    public void setOriNum(String oriNum) {
        this.oriNum = oriNum;
    }

    public String getOriUnit() {
        return oriUnit;
    }

    public void setOriUnit(String oriUnit) {
        this.oriUnit = oriUnit;
    }

    public String getOriUnitPrice() {
        return oriUnitPrice;
    }

    public void setOriUnitPrice(String oriUnitPrice) {
        this.oriUnitPrice = oriUnitPrice;
    }

    public Integer getOriginalSeq() {
        return originalSeq;
    }

    /**
     * Kept apart from originaldetailRowNo: setting one does not change the other, and only
     * originalSeq carries an entry-field annotation.
     */
    public void setOriginalSeq(Integer originalSeq) {
        this.originalSeq = originalSeq;
    }

    public Integer getOriginaldetailRowNo() {
        return originaldetailRowNo;
    }

    public void setOriginaldetailRowNo(Integer originaldetailRowNo) {
        this.originaldetailRowNo = originaldetailRowNo;
    }

    public int getDetailRowNo() {
        return detailRowNo;
    }

    /**
     * The discount constructor never assigns this, so a generated discount line keeps row number 0
     * until this is called.
     */
    public void setDetailRowNo(int detailRowNo) {
        this.detailRowNo = detailRowNo;
    }

    public BigDecimal getRemainAmount() {
        return remainAmount;
    }

    /**
     * Overrides the value the discount constructor derived; nothing checks it against amount or
     * includeTaxAmount.
     */
    public void setRemainAmount(BigDecimal remainAmount) {
        this.remainAmount = remainAmount;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getExtraField() {
        return extraField;
    }

    public void setExtraField(String extraField) {
        this.extraField = extraField;
    }

    public String getExtraField2() {
        return extraField2;
    }

    public void setExtraField2(String extraField2) {
        this.extraField2 = extraField2;
    }

    public String getExtraField3() {
        return extraField3;
    }

    public void setExtraField3(String extraField3) {
        this.extraField3 = extraField3;
    }

    public String getExtraField4() {
        return extraField4;
    }

    public void setExtraField4(String extraField4) {
        this.extraField4 = extraField4;
    }

    public String getExtraField5() {
        return extraField5;
    }

    public void setExtraField5(String extraField5) {
        this.extraField5 = extraField5;
    }

    /**
     * Returns the stored JSONObject itself, not a copy, so keys a caller adds or removes show up
     * in this line. It is null until setExtJson is called.
     */
    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }
}
