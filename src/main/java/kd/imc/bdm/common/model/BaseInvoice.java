/*
 * A mutable invoice model that margin-taxation and special-business checks read: header codes and
 * amounts, construction-service address data, item rows, deduction vouchers and real-estate rows.
 * It holds data only, with no validation or computation. Every field starts null except arIssue,
 * which starts false, and the setters store values and list references unchanged.
 */
package kd.imc.bdm.common.model;

import java.math.BigDecimal;
import java.util.List;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateSaleInfo;

/**
 * 发票（校验用模型）：差额征税与特定业务校验所需的票面信息
 */
public class BaseInvoice {

    /** 单据编号 */
    private String billno;

    /** 发票类型 */
    private String invoicetype;

    /** 特定业务 */
    private String specialtype;

    /** 征税方式 */
    private String taxedtype;

    /** 扣除额 */
    private BigDecimal deduction;

    /** 合计金额 */
    private BigDecimal invoiceamount;

    /** 价税合计 */
    private BigDecimal totalamount;

    /** 是否开放接口开票 */
    private boolean arIssue;

    /** 建筑项目名称 */
    private String buildingname;

    /** 建筑服务发生地 */
    private String simpleaddress;

    /** 建筑服务详细地址 */
    private String detailaddress;

    /** 跨地市标志 */
    private String crosscitysign;

    /** 明细 */
    private List<BaseInvoiceItem> invoiceItemList;

    /** 差额扣除凭证 */
    private List<BillDeductionItemVo> deductionItems;

    /** 不动产信息 */
    private List<AllEInvoiceEstateSaleInfo> estateSaleItems;

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    /**
     * Stored as a code string with no check of its value.
     */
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

    public String getTaxedtype() {
        return taxedtype;
    }

    public void setTaxedtype(String taxedtype) {
        this.taxedtype = taxedtype;
    }

    /**
     * Null until set; nothing here ties deduction to invoiceamount or totalamount, so a check that
     * compares them must handle null and do the arithmetic itself.
     */
    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public BigDecimal getInvoiceamount() {
        return invoiceamount;
    }

    public void setInvoiceamount(BigDecimal invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    public BigDecimal getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(BigDecimal totalamount) {
        this.totalamount = totalamount;
    }

    /**
     * Returns the primitive flag, so an invoice that was never set reads as false, not as unknown.
     */
    public boolean getArIssue() {
        return arIssue;
    }

    public void setArIssue(boolean arIssue) {
        this.arIssue = arIssue;
    }

    public String getBuildingname() {
        return buildingname;
    }

    public void setBuildingname(String buildingname) {
        this.buildingname = buildingname;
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

    /**
     * A code string kept as given; no check limits its values.
     */
    public String getCrosscitysign() {
        return crosscitysign;
    }

    public void setCrosscitysign(String crosscitysign) {
        this.crosscitysign = crosscitysign;
    }

    /**
     * Returns the stored list itself: it is null until set, and changes made through it change
     * this invoice.
     */
    public List<BaseInvoiceItem> getInvoiceItemList() {
        return invoiceItemList;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later edits to that list show here.
     */
    public void setInvoiceItemList(List<BaseInvoiceItem> invoiceItemList) {
        this.invoiceItemList = invoiceItemList;
    }

    /**
     * Null until set and returned by reference, like the item list.
     */
    public List<BillDeductionItemVo> getDeductionItems() {
        return deductionItems;
    }

    public void setDeductionItems(List<BillDeductionItemVo> deductionItems) {
        this.deductionItems = deductionItems;
    }

    /**
     * Follows the same contract as the other two lists: null by default and a shared reference.
     */
    public List<AllEInvoiceEstateSaleInfo> getEstateSaleItems() {
        return estateSaleItems;
    }

    public void setEstateSaleItems(List<AllEInvoiceEstateSaleInfo> estateSaleItems) {
        this.estateSaleItems = estateSaleItems;
    }
}
