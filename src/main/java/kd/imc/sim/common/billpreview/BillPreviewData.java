/*
 * Holds one invoice for the billing preview as a plain bean with lower-case property names, nested
 * rows of the static items type, and a list of BillEstateSaleItemVo. Three static helpers turn raw
 * values into preview text. They turn a cross-city flag into 是 or 否, join address parts into one
 * string, and write a decimal tax rate as a percentage. Nothing inside the class calls them, so
 * the caller decides when to apply them, for instance storing addressFormat's result through
 * setAddress.
 */
package kd.imc.sim.common.billpreview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票预览的一张发票：由拆分出的待开发票序列化而来（字段名同发票），再按预览格式整理
 */
public class BillPreviewData {

    private String billno;

    private String batchbelong;

    private String invoicetype;

    private String specialtype;

    private String buyername;

    private String buyertaxno;

    private String buyeraddr;

    private String buyerbank;

    private String salername;

    private String salertaxno;

    private String saleraddr;

    private String salerbank;

    private String remark;

    private String drawer;

    /**
     * The amounts are BigDecimal and stay null until set, unlike the int fields below, which
     * default to 0.
     */
    private BigDecimal invoiceamount;

    private BigDecimal totaltax;

    private BigDecimal totalamount;

    /**
     * totalamountbig is kept as text apart from totalamount; nothing here derives one from the
     * other.
     */
    private String totalamountbig;

    /**
     * billproperties is an int, so an absent value reads as 0 and cannot be told apart from an
     * explicit 0.
     */
    private int billproperties;

    /**
     * crosscitysign keeps the raw flag; crossCityFormat gives its display form.
     */
    private String crosscitysign;

    /**
     * simpleaddress and detailaddress are the parts addressFormat joins; address holds whatever
     * the caller sets.
     */
    private String simpleaddress;

    private String detailaddress;

    private String address;

    /**
     * billSeq also reads as 0 when never set.
     */
    private int billSeq;

    /**
     * Both lists start empty rather than null, so a freshly built object can be iterated without a
     * null check. The setters can still replace either list with null.
     */
    private List<items> items = new ArrayList<>();

    private List<BillEstateSaleItemVo> estatesales = new ArrayList<>();

    /** 跨地（市）标志：1 为是，其余为否 */
    public static String crossCityFormat(String crossCitySign) {
        // Only "1", or Y in either case, gives 是. Null, "0", "N" or anything else gives 否, so an
        // unset flag displays as 否.
        return "1".equals(crossCitySign) || "Y".equalsIgnoreCase(crossCitySign) ? "是" : "否";
    }

    /** 地址：省市区与详细地址相连 */
    public static String addressFormat(String simpleAddress, String detailAddress) {
        // defaultString turns null into an empty string, so a missing part drops out. (null, "Road
        // 1") gives "Road 1", and two nulls give an empty string, never "null". No separator is
        // inserted between the parts.
        return StringUtils.defaultString(simpleAddress) + StringUtils.defaultString(detailAddress);
    }

    /** 税率：小数转为百分数，如 0.13 为 13%；非数字原样返回 */
    public static String taxRateFormat(String taxRate) {
        // After trimming, the pattern accepts plain decimals like 0.13 or -1. A blank or null
        // value, "13%" or "1e-2" skips conversion and is returned unchanged and untrimmed.
        if (StringUtils.isBlank(taxRate) || !taxRate.trim().matches("-?\\d+(\\.\\d+)?")) {
            return taxRate;
        }
        // movePointRight(2) multiplies by 100 without rounding, and stripTrailingZeros drops
        // padding. 0.13 and 0.130 give 13%, 0.065 gives 6.5%, and 0 gives 0%. toPlainString
        // matters for 1, which strips to 1E+2 but prints as 100%.
        return new BigDecimal(taxRate.trim()).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getBatchbelong() {
        return batchbelong;
    }

    public void setBatchbelong(String batchbelong) {
        this.batchbelong = batchbelong;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getSpecialtype() {
        return specialtype;
    }

    public void setSpecialtype(String specialtype) {
        this.specialtype = specialtype;
    }

    public String getBuyername() {
        return buyername;
    }

    public void setBuyername(String buyername) {
        this.buyername = buyername;
    }

    public String getBuyertaxno() {
        return buyertaxno;
    }

    public void setBuyertaxno(String buyertaxno) {
        this.buyertaxno = buyertaxno;
    }

    public String getBuyeraddr() {
        return buyeraddr;
    }

    public void setBuyeraddr(String buyeraddr) {
        this.buyeraddr = buyeraddr;
    }

    public String getBuyerbank() {
        return buyerbank;
    }

    public void setBuyerbank(String buyerbank) {
        this.buyerbank = buyerbank;
    }

    public String getSalername() {
        return salername;
    }

    public void setSalername(String salername) {
        this.salername = salername;
    }

    public String getSalertaxno() {
        return salertaxno;
    }

    public void setSalertaxno(String salertaxno) {
        this.salertaxno = salertaxno;
    }

    public String getSaleraddr() {
        return saleraddr;
    }

    public void setSaleraddr(String saleraddr) {
        this.saleraddr = saleraddr;
    }

    public String getSalerbank() {
        return salerbank;
    }

    public void setSalerbank(String salerbank) {
        this.salerbank = salerbank;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public BigDecimal getInvoiceamount() {
        return invoiceamount;
    }

    public void setInvoiceamount(BigDecimal invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    public BigDecimal getTotaltax() {
        return totaltax;
    }

    public void setTotaltax(BigDecimal totaltax) {
        this.totaltax = totaltax;
    }

    public BigDecimal getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(BigDecimal totalamount) {
        this.totalamount = totalamount;
    }

    public String getTotalamountbig() {
        return totalamountbig;
    }

    public void setTotalamountbig(String totalamountbig) {
        this.totalamountbig = totalamountbig;
    }

    public int getBillproperties() {
        return billproperties;
    }

    public void setBillproperties(int billproperties) {
        this.billproperties = billproperties;
    }

    public String getCrosscitysign() {
        return crosscitysign;
    }

    public void setCrosscitysign(String crosscitysign) {
        this.crosscitysign = crosscitysign;
    }

    public String getSimpleaddress() {
        return simpleaddress;
    }

    public void setSimpleaddress(String simpleaddress) {
        this.simpleaddress = simpleaddress;
    }

    public String getDetailaddress() {
        return detailaddress;
    }

    public void setDetailaddress(String detailaddress) {
        this.detailaddress = detailaddress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getBillSeq() {
        return billSeq;
    }

    public void setBillSeq(int billSeq) {
        this.billSeq = billSeq;
    }

    /**
     * The live list is returned, so adding to it changes this object's rows.
     */
    public List<items> getItems() {
        return items;
    }

    /**
     * The caller's list is stored without copying, so later changes to it show up here.
     */
    public void setItems(List<items> items) {
        this.items = items;
    }

    public List<BillEstateSaleItemVo> getEstatesales() {
        return estatesales;
    }

    /**
     * Like setItems, the given list is stored by reference.
     */
    public void setEstatesales(List<BillEstateSaleItemVo> estatesales) {
        this.estatesales = estatesales;
    }

    /** 预览的一行明细 */
    public static class items {

        private String goodsname;

        private String specification;

        private String unit;

        /**
         * The row's numeric values are BigDecimal and null until set; nothing here checks that
         * they agree with each other.
         */
        private BigDecimal num;

        private BigDecimal unitprice;

        private BigDecimal amount;

        /**
         * taxrate is text, unlike the other row values, so taxRateFormat can be applied to it and
         * non-numeric rates pass through unchanged.
         */
        private String taxrate;

        private BigDecimal tax;

        private BigDecimal taxamount;

        private String rowtype;

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public String getSpecification() {
            return specification;
        }

        public void setSpecification(String specification) {
            this.specification = specification;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public BigDecimal getNum() {
            return num;
        }

        public void setNum(BigDecimal num) {
            this.num = num;
        }

        public BigDecimal getUnitprice() {
            return unitprice;
        }

        public void setUnitprice(BigDecimal unitprice) {
            this.unitprice = unitprice;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public String getTaxrate() {
            return taxrate;
        }

        public void setTaxrate(String taxrate) {
            this.taxrate = taxrate;
        }

        public BigDecimal getTax() {
            return tax;
        }

        public void setTax(BigDecimal tax) {
            this.tax = tax;
        }

        public BigDecimal getTaxamount() {
            return taxamount;
        }

        public void setTaxamount(BigDecimal taxamount) {
            this.taxamount = taxamount;
        }

        public String getRowtype() {
            return rowtype;
        }

        public void setRowtype(String rowtype) {
            this.rowtype = rowtype;
        }
    }
}
