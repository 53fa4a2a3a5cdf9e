/*
 * Request body for a quick red reversal of a fully electronic invoice, read through plain getters
 * and setters with no checks or conversion. Each field carrying BeanFieldAnnotation names the red
 * confirmation bill field it fills. The other fields, such as invoice type, original code and
 * number, seller and buyer contact data, total amount and original issue time, are available only
 * through their getters. The detail list maps to the items entry, and each element maps its own
 * fields.
 */
package kd.imc.sim.formplugin.openapi.dto;

import java.math.BigDecimal;
import java.util.List;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 数电快捷红冲（ALLE.INVOICE.RED）的请求体：全额红冲不传明细，部分红冲传红冲明细；带注解的字段写入红字确认单 sim_red_confirm_bill
 */
public class AllEQuickRedRequestDTO {

    /** 红冲流水号 */
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String serialNo;

    /** 发票种类：01 数电专票，02 数电普票 */
    private String invoiceType;

    /** 原蓝票代码 */
    private String invoiceCode;

    /** 原蓝票号码 */
    private String invoiceNo;

    /** 原蓝票号码（优先于 invoiceNo） */
    private String invoiceNum;

    /** 销方组织编码 */
    private String orgCode;

    /** 特定业务（乐企编码） */
    private String specialType;

    /** 红冲原因：01 开票有误，02 销货退回，03 服务中止，04 销售折让 */
    @BeanFieldAnnotation(dynamicFiled = "redreason")
    private String redReason;

    /** 红字确认单编号 */
    private String redInfoBillNo;

    /** 红字确认单 uuid */
    private String govRedConfirmBillUuid;

    /** 销方税号 */
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String sellerTaxpayerId;

    /** 销方名称 */
    @BeanFieldAnnotation(dynamicFiled = "salername")
    private String sellerName;

    /** 销方地址 */
    private String sellerAddress;

    /** 销方电话 */
    private String sellerTel;

    /** 销方开户行 */
    private String sellerBank;

    /** 销方银行账号 */
    private String sellerBankAccount;

    /** 购方税号 */
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxpayerId;

    /** 购方名称 */
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;

    /** 购方地址 */
    private String buyerAddress;

    /** 购方电话 */
    private String buyerTel;

    /** 购方开户行 */
    private String buyerBank;

    /** 购方银行账号 */
    private String buyerBankAccount;

    /** 购方类型 */
    @BeanFieldAnnotation(dynamicFiled = "buyerproperty")
    private String buyerProperty;

    /** 收票人手机 */
    private String buyerRecipientPhone;

    /** 收票人邮箱 */
    private String buyerRecipientMail;

    /** 电子税务局开票账号 */
    @BeanFieldAnnotation(dynamicFiled = "account")
    private String account;

    /** 开票人 */
    @BeanFieldAnnotation(dynamicFiled = "drawer")
    private String drawer;

    /** 备注 */
    @BeanFieldAnnotation(dynamicFiled = "remark")
    private String remark;

    /** 红冲合计金额（不含税，负数） */
    private BigDecimal totalAmount;

    /** 原蓝票开票日期 yyyy-MM-dd HH:mm:ss */
    private String originalIssueTime;

    /** 原蓝票金额 */
    @BeanFieldAnnotation(dynamicFiled = "originalinvoiceamount")
    private BigDecimal originalInvoiceAmount;

    /** 原蓝票税额 */
    @BeanFieldAnnotation(dynamicFiled = "originaltotaltax")
    private BigDecimal originalTotalTaxAmount;

    /** 红冲明细（部分红冲） */
    @BeanFieldAnnotation(dynamicFiled = "items")
    private List<AllEQuickRedRequestItemsDTO> invoiceDetail;

    /**
     * serialNo fills billno of the red confirmation bill.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Not annotated, so the invoice type is not carried over by the field mapping.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * invoiceNo and invoiceNum are both unannotated, so choosing between them happens in the
     * caller, not here.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns invoiceNum alone and does not fall back to invoiceNo when it is empty.
     */
    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    /**
     * The organisation code is unannotated, and resolving it to an organisation is left to the
     * caller.
     */
    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * specialType has no mapping; the code is held as text for the caller.
     */
    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    /**
     * Passed to redreason as sent, with no check against the listed codes here.
     */
    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    /**
     * Confirmation number and uuid are unannotated, so the mapping does not write them to the new
     * bill.
     */
    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    /**
     * The seller tax number and name fill salertaxno and salername, while the seller address,
     * phone, bank and account do not map.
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

    public String getSellerAddress() {
        return sellerAddress;
    }

    public void setSellerAddress(String sellerAddress) {
        this.sellerAddress = sellerAddress;
    }

    public String getSellerTel() {
        return sellerTel;
    }

    public void setSellerTel(String sellerTel) {
        this.sellerTel = sellerTel;
    }

    public String getSellerBank() {
        return sellerBank;
    }

    public void setSellerBank(String sellerBank) {
        this.sellerBank = sellerBank;
    }

    public String getSellerBankAccount() {
        return sellerBankAccount;
    }

    public void setSellerBankAccount(String sellerBankAccount) {
        this.sellerBankAccount = sellerBankAccount;
    }

    /**
     * The buyer tax number and name fill buyertaxno and buyername, while the other buyer contact
     * fields do not map.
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

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerTel() {
        return buyerTel;
    }

    public void setBuyerTel(String buyerTel) {
        this.buyerTel = buyerTel;
    }

    public String getBuyerBank() {
        return buyerBank;
    }

    public void setBuyerBank(String buyerBank) {
        this.buyerBank = buyerBank;
    }

    public String getBuyerBankAccount() {
        return buyerBankAccount;
    }

    public void setBuyerBankAccount(String buyerBankAccount) {
        this.buyerBankAccount = buyerBankAccount;
    }

    /**
     * Held as text and written to buyerproperty unchanged, with no conversion to a number in this
     * class.
     */
    public String getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(String buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    /**
     * Recipient phone and mail are unannotated, so these delivery details stay on this object.
     */
    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    /**
     * account, drawer and remark each fill the confirmation bill field of the same name.
     */
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Unannotated and not checked for sign, so a positive value is stored as given.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Kept as text that nothing here parses, so a value in another format is stored unchanged.
     */
    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    /**
     * Fills originalinvoiceamount, and the tax amount below fills originaltotaltax.
     */
    public BigDecimal getOriginalInvoiceAmount() {
        return originalInvoiceAmount;
    }

    public void setOriginalInvoiceAmount(BigDecimal originalInvoiceAmount) {
        this.originalInvoiceAmount = originalInvoiceAmount;
    }

    public BigDecimal getOriginalTotalTaxAmount() {
        return originalTotalTaxAmount;
    }

    public void setOriginalTotalTaxAmount(BigDecimal originalTotalTaxAmount) {
        this.originalTotalTaxAmount = originalTotalTaxAmount;
    }

    /**
     * Returns the stored list itself, so changes made to it show on this request; it is null when
     * no detail was set.
     */
    public List<AllEQuickRedRequestItemsDTO> getInvoiceDetail() {
        return invoiceDetail;
    }

    /**
     * Stores the given reference without copying it.
     */
    public void setInvoiceDetail(List<AllEQuickRedRequestItemsDTO> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }
}
