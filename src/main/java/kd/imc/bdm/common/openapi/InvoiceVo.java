/*
 * Holds one invoice as exchanged through the open API. It covers request identifiers, organisation
 * and device, seller and buyer parties, tax mode, totals, red-flush references to the original
 * invoice, and detail lines. Every field is private with a plain getter and setter that store or
 * return the value as given, with no validation, copying or derived values. Most fields name a key
 * through dynamicFiled. orgCode, invoiceProperty, issueBizType, invoiceCode, invoiceNum,
 * travelerList and vehicheVesselShipVoList carry none. InvoiceEleVo extends this class and
 * overrides the invoiceCode accessors with its own field.
 */
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceTravelerItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceVehicheVesselShipVo;

/**
 * 开放接口的发票；带注解的字段对应发票（sim_vatinvoice）的字段
 */
public class InvoiceVo {

    /** 开票流水号（单据编号） */
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String serialNo;

    /** 订单号（开票请求号） */
    @BeanFieldAnnotation(dynamicFiled = "orderno")
    private String orderNo;

    /** 批次号 */
    @BeanFieldAnnotation(dynamicFiled = "batchbelong")
    private String batch;

    /** 单据日期 */
    @BeanFieldAnnotation(dynamicFiled = "billdate")
    private Date billDate;

    /** 来源业务系统 */
    @BeanFieldAnnotation(dynamicFiled = "systemsource")
    private String systemSource;

    /** 组织编码 */
    private String orgCode;

    /** 组织 */
    @BeanFieldAnnotation(dynamicFiled = "orgid", baseEntity = "bdm_org")
    private Long org;

    /** 设备编号 */
    @BeanFieldAnnotation(dynamicFiled = "jqbh")
    private String deviceNo;

    /** 数电开票账号 */
    @BeanFieldAnnotation(dynamicFiled = "account")
    private String account;

    /** 发票种类 */
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;

    /** 发票性质：0 蓝票，1 红票 */
    private int invoiceProperty;

    /** 特殊票种 */
    @BeanFieldAnnotation(dynamicFiled = "specialtype")
    private String specialType;

    /** 开票业务类型 */
    private String issueBizType;

    /** 销方税号 */
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String sellerTaxpayerId;

    /** 销方名称 */
    @BeanFieldAnnotation(dynamicFiled = "salername")
    private String sellerName;

    /** 销方地址电话 */
    @BeanFieldAnnotation(dynamicFiled = "saleraddr")
    private String sellerAddressAndTel;

    /** 销方开户行及账号 */
    @BeanFieldAnnotation(dynamicFiled = "salerbank")
    private String sellerBankAndAccount;

    /** 购方税号 */
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxpayerId;

    /** 购方名称 */
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;

    /** 购方地址电话 */
    @BeanFieldAnnotation(dynamicFiled = "buyeraddr")
    private String buyerAddressAndTel;

    /** 购方开户行及账号 */
    @BeanFieldAnnotation(dynamicFiled = "buyerbank")
    private String buyerBankAndAccount;

    /** 购方性质：0 企业，1 个人 */
    @BeanFieldAnnotation(dynamicFiled = "buyerproperty")
    private int buyerProperty;

    /** 收票邮箱，多个用英文分号分隔 */
    @BeanFieldAnnotation(dynamicFiled = "buyeremail")
    private String buyerRecipientMail;

    /** 收票手机号 */
    @BeanFieldAnnotation(dynamicFiled = "buyerphone")
    private String buyerRecipientPhone;

    /** 开票人 */
    @BeanFieldAnnotation(dynamicFiled = "drawer")
    private String drawer;

    /** 收款人 */
    @BeanFieldAnnotation(dynamicFiled = "payee")
    private String payee;

    /** 复核人 */
    @BeanFieldAnnotation(dynamicFiled = "reviewer")
    private String reviewer;

    /** 备注 */
    @BeanFieldAnnotation(dynamicFiled = "remark")
    private String remark;

    /** 含税标志：0 不含税，1 含税 */
    @BeanFieldAnnotation(dynamicFiled = "hsbz")
    private int includeTaxFlag;

    /** 扣除额 */
    @BeanFieldAnnotation(dynamicFiled = "deduction")
    private BigDecimal deduction;

    /** 征税方式：0 普通，2 差额 */
    @BeanFieldAnnotation(dynamicFiled = "taxedtype")
    private int taxedType;

    /** 合计金额（不含税） */
    @BeanFieldAnnotation(dynamicFiled = "invoiceamount")
    private BigDecimal totalAmount = BigDecimal.ZERO;

    /** 合计税额 */
    @BeanFieldAnnotation(dynamicFiled = "totaltax")
    private BigDecimal totalTaxAmount = BigDecimal.ZERO;

    /** 价税合计 */
    @BeanFieldAnnotation(dynamicFiled = "totalamount")
    private BigDecimal includeTaxAmount = BigDecimal.ZERO;

    /** 清单标志：明细超过 8 行为 1 */
    @BeanFieldAnnotation(dynamicFiled = "inventorymark")
    private String inventoryMark;

    /** 红字信息表编号 */
    @BeanFieldAnnotation(dynamicFiled = "infocode")
    private String redInfoBillNo;

    /** 红冲原因 */
    @BeanFieldAnnotation(dynamicFiled = "redreason")
    private String redReason;

    /** 原蓝票代码 */
    @BeanFieldAnnotation(dynamicFiled = "originalinvoicecode")
    private String originalInvoiceCode;

    /** 原蓝票号码 */
    @BeanFieldAnnotation(dynamicFiled = "originalinvoiceno")
    private String originalInvoiceNumber;

    /** 原蓝票种类 */
    @BeanFieldAnnotation(dynamicFiled = "originalinvoicetype")
    private String originalInvoiceType;

    /** 原蓝票开票日期 */
    @BeanFieldAnnotation(dynamicFiled = "originalissuetime")
    private Date originalIssueTime;

    /** 发票代码（红冲时为原蓝票代码） */
    private String invoiceCode;

    /** 发票号码（红冲时为原蓝票号码） */
    private String invoiceNum;

    /** 发票明细 */
    @BeanFieldAnnotation(dynamicFiled = "items")
    private List<InvoiceDetailVo> invoiceDetail;

    /** 旅客运输明细 */
    private List<InvoiceTravelerItemVo> travelerList;

    /** 车船税明细 */
    private List<InvoiceVehicheVesselShipVo> vehicheVesselShipVoList;

    /**
     * The serial number is tagged with the billno key rather than a key named after serials, so
     * look it up by billno.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * orderNo, tagged orderno, is held apart from serialNo; nothing here links, generates or
     * checks either.
     */
    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /**
     * batch is tagged batchbelong, so the field name and its key differ.
     */
    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    /**
     * billDate is a java.util.Date, while InvoiceEleVo keeps its issueTime as a String.
     */
    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    /**
     * orgCode has no annotation, and the annotated organisation value is the Long org, whose
     * annotation also names the base entity bdm_org. Setting the code alone leaves org null.
     */
    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    /**
     * deviceNo is tagged with the key jqbh, which differs from the field name.
     */
    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * invoiceType and specialType are free strings, and nothing here relates them to each other or
     * to the special-ticket lists.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Being an int, an unset value reads 0, which the field comment marks as a blue invoice, so a
     * red invoice needs an explicit 1. The field carries no annotation.
     */
    public int getInvoiceProperty() {
        return invoiceProperty;
    }

    public void setInvoiceProperty(int invoiceProperty) {
        this.invoiceProperty = invoiceProperty;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    /**
     * issueBizType is a free string with no annotation and no value check.
     */
    public String getIssueBizType() {
        return issueBizType;
    }

    public void setIssueBizType(String issueBizType) {
        this.issueBizType = issueBizType;
    }

    /**
     * The four seller fields map to saler-prefixed keys. Address and telephone share one String,
     * as do bank and account.
     */
    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerAddressAndTel() {
        return sellerAddressAndTel;
    }

    public void setSellerAddressAndTel(String sellerAddressAndTel) {
        this.sellerAddressAndTel = sellerAddressAndTel;
    }

    public String getSellerBankAndAccount() {
        return sellerBankAndAccount;
    }

    public void setSellerBankAndAccount(String sellerBankAndAccount) {
        this.sellerBankAndAccount = sellerBankAndAccount;
    }

    /**
     * The buyer fields follow the same pattern with buyer-prefixed keys, and none is checked for
     * presence.
     */
    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerAddressAndTel() {
        return buyerAddressAndTel;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddressAndTel = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerBankAndAccount;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerBankAndAccount = buyerBankAndAccount;
    }

    /**
     * Defaults to 0, an enterprise buyer by the field comment, when never set; an individual buyer
     * needs setBuyerProperty(1).
     */
    public int getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(int buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    /**
     * All addresses sit in one String, and this class neither splits nor checks them.
     */
    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Unset, the flag reads 0, meaning the amounts exclude tax. Changing the flag does not
     * recompute any amount.
     */
    public int getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public void setIncludeTaxFlag(int includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    /**
     * deduction has no default and returns null until set, unlike the three totals.
     */
    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    /**
     * Defaults to 0, ordinary taxation, while 2 selects the difference mode; any other int is
     * stored without check.
     */
    public int getTaxedType() {
        return taxedType;
    }

    public void setTaxedType(int taxedType) {
        this.taxedType = taxedType;
    }

    /**
     * Starts at BigDecimal.ZERO, but the setter accepts null, so a later set can make it null. Its
     * key is invoiceamount, while includeTaxAmount uses totalamount, so field and key names cross.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Starts at BigDecimal.ZERO and is stored independently; nothing here keeps it consistent with
     * the other totals.
     */
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    /**
     * Nothing derives this from the two totals. For an amount of 100.00 and tax of 13.00, the
     * caller must set 113.00, or it stays 0.
     */
    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    /**
     * Kept as a String; the eight-line rule in the field comment is not applied here, so the
     * caller sets the mark.
     */
    public String getInventoryMark() {
        return inventoryMark;
    }

    public void setInventoryMark(String inventoryMark) {
        this.inventoryMark = inventoryMark;
    }

    /**
     * The red-flush fields through originalIssueTime are stored with no tie to invoiceProperty,
     * and nothing clears them on a blue invoice.
     */
    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public void setOriginalInvoiceNumber(String originalInvoiceNumber) {
        this.originalInvoiceNumber = originalInvoiceNumber;
    }

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public Date getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(Date originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    /**
     * This field is unannotated and separate from originalInvoiceCode, so filling one does not
     * fill the other. On an InvoiceEleVo this getter is overridden and does not read this field.
     */
    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * invoiceNum differs from InvoiceEleVo's invoiceNo, so both can hold values at once.
     */
    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    /**
     * Tagged items; the list is kept by reference, so later changes to the caller's list show
     * through the getter.
     */
    public List<InvoiceDetailVo> getInvoiceDetail() {
        return invoiceDetail;
    }

    public void setInvoiceDetail(List<InvoiceDetailVo> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }

    /**
     * travelerList and vehicheVesselShipVoList carry no annotation. InvoiceEleVo adds annotated
     * lists of the same element types alongside them.
     */
    public List<InvoiceTravelerItemVo> getTravelerList() {
        return travelerList;
    }

    public void setTravelerList(List<InvoiceTravelerItemVo> travelerList) {
        this.travelerList = travelerList;
    }

    public List<InvoiceVehicheVesselShipVo> getVehicheVesselShipVoList() {
        return vehicheVesselShipVoList;
    }

    public void setVehicheVesselShipVoList(List<InvoiceVehicheVesselShipVo> vehicheVesselShipVoList) {
        this.vehicheVesselShipVoList = vehicheVesselShipVoList;
    }
}
