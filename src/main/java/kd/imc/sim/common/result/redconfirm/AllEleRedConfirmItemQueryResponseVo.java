/*
 * Mutable bean for one line of a red confirmation query result, with goods name, revenue code,
 * specification, quantity, price, units, amounts and rate. It has only getters and setters, and
 * none of them validates or converts a value.
 */
package kd.imc.sim.common.result.redconfirm;

import java.math.BigDecimal;

/**
 * 红字确认单查询返回的明细行
 */
public class AllEleRedConfirmItemQueryResponseVo {

    /**
     * Both indexes are Strings that are never parsed or checked here, so non-numeric values pass
     * through unchanged.
     */
    private String blueInvoiceItemIndex;
    private String index;
    private String revenueCode;
    private String goodsName;
    private String specification;
    /**
     * Quantity and price are Strings while amount and taxAmount are BigDecimal. Callers must parse
     * these two before any arithmetic, and a missing value stays null rather than becoming zero.
     */
    private String quantity;
    private String price;
    private String units;
    private BigDecimal amount;
    private BigDecimal taxAmount;
    /**
     * The rate is a String too, and this class does not fix its format.
     */
    private String taxRate;

    public String getBlueInvoiceItemIndex() {
        return blueInvoiceItemIndex;
    }

    public void setBlueInvoiceItemIndex(String blueInvoiceItemIndex) {
        this.blueInvoiceItemIndex = blueInvoiceItemIndex;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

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

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }
}
