/*
 * Holds one item line of a downloaded red confirmation bill: its own index and a blue-invoice line
 * index, goods code and name, spec, unit, quantity, unit price, tax rate, amount and tax.
 * Quantity, unit price, tax rate and both indexes are strings, while amount and tax are
 * BigDecimal, so a caller must parse the string fields before doing any arithmetic with them.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;

/**
 * 数电红字确认单明细行
 */
public class AllEleRedConfirmItemDownLoadResponseDTO {

    private String index;
    /**
     * Kept as a string; nothing here checks that it points to an existing blue invoice line.
     */
    private String blueInvoiceItemIndex;
    private String goodsCode;
    private String goodsName;
    private String specModel;
    private String unit;
    /**
     * num, unitPrice and taxRate are strings, so a value such as '0.13' keeps its exact text, and
     * it may also be blank or not a number.
     */
    private String num;
    private String unitPrice;
    private BigDecimal detailAmount;
    private String taxRate;
    private BigDecimal taxAmount;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getBlueInvoiceItemIndex() {
        return blueInvoiceItemIndex;
    }

    public void setBlueInvoiceItemIndex(String blueInvoiceItemIndex) {
        this.blueInvoiceItemIndex = blueInvoiceItemIndex;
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

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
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
}
