/*
 * Holds one line of a bill to be matched, with every number kept as text. It also offers
 * getPropertyValue, a reflective reader that fetches any declared field of any object by name.
 * EXTRAFIELD lists six names that are all fields of this class, so each can be read from a line
 * through that method.
 */
package kd.imc.bdm.common.dto.BillMatch;

import com.alibaba.fastjson.JSONObject;

/**
 * 负数单据的一行明细
 */
public class MatchBillDetailVo {

    /** 总是带入明细扩展数据的字段 */
    public static final String[] EXTRAFIELD = {"detailId", "goodsCode", "goodsName", "num", "amount", "taxRate"};

    /**
     * 对象字段的值（按字段名取，没有该字段时为 null）
     */
    public static Object getPropertyValue(Object bean, String fieldName) {
        // Starts at the runtime class and climbs through the superclasses, so inherited private
        // fields are found and a subclass field hides a same-named one above it. A null bean
        // throws NullPointerException here.
        for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass()) {
            try {
                // getDeclaredField sees private fields but only those of this one class, which is
                // why the loop climbs. A name absent here throws NoSuchFieldException, and the
                // loop moves on to the superclass.
                java.lang.reflect.Field field = type.getDeclaredField(fieldName);
                // Needed to read private fields; unchecked exceptions from this call are not
                // caught and reach the caller.
                field.setAccessible(true);
                // A primitive field comes back boxed, for example an int field as an Integer.
                return field.get(bean);
            } catch (NoSuchFieldException e) {
                // 父类中再找
            } catch (IllegalAccessException e) {
                // A null returned here cannot be told apart from a field that exists but holds
                // null.
                return null;
            }
        }
        // Reached when Object's superclass, which is null, ends the loop. For example, asking for
        // "price" on a MatchBillDetailVo finds no field and returns null.
        return null;
    }

    /** 明细ID */
    private String detailId;

    /** 税收分类编码 */
    private String goodsCode;

    /** 商品名称 */
    private String goodsName;

    /** 商品编码 */
    private String spbm;

    /** 税收分类编码（传入） */
    private String revenueCode;

    /** 单位 */
    private String unit;

    /** 规格型号 */
    private String specification;

    /** 数量（负数） */
    private String num;

    /** 金额（负数，不含税） */
    private String amount;

    /** 税率 */
    private String taxRate;

    /** 税额 */
    private String tax;

    /** 扩展字段 */
    private JSONObject extJson;

    /** 按匹配配置取的明细字段 */
    private JSONObject itemExtJson;

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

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

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }

    public JSONObject getItemExtJson() {
        return itemExtJson;
    }

    public void setItemExtJson(JSONObject itemExtJson) {
        this.itemExtJson = itemExtJson;
    }
}
