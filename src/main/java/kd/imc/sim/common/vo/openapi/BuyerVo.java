/*
 * Buyer invoice header submitted by scanning a QR code. Twelve of its fields carry
 * BeanFieldAnnotation, whose dynamicFiled value names a matching property, and several differ from
 * the Java field name, such as mail to buyeremail, mobileNumber to buyerphone and customMsg to
 * remark. qrKey and billNo carry no annotation.
 */
package kd.imc.sim.common.vo.openapi;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 扫码提交的购方抬头
 */
public class BuyerVo {

    private String qrKey;

    private String billNo;

    @BeanFieldAnnotation(dynamicFiled = "org")
    private String org;

    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;

    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxNo;

    /**
     * Primitive int, so an unset buyer property reads 0 and can never be null.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyerproperty")
    private int buyerProperty;

    @BeanFieldAnnotation(dynamicFiled = "address")
    private String address;

    /**
     * invoicePhone maps to invoicephone and is kept apart from mobileNumber, which maps to
     * buyerphone. Renaming the Java field leaves the annotation value unchanged.
     */
    @BeanFieldAnnotation(dynamicFiled = "invoicephone")
    private String invoicePhone;

    @BeanFieldAnnotation(dynamicFiled = "bank")
    private String bank;

    @BeanFieldAnnotation(dynamicFiled = "bankaccount")
    private String bankAccount;

    /**
     * dynamicFiled is the attribute name as declared on the annotation, so it must be spelled
     * exactly this way.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyeremail")
    private String mail;

    @BeanFieldAnnotation(dynamicFiled = "buyerphone")
    private String mobileNumber;

    @BeanFieldAnnotation(dynamicFiled = "remark")
    private String customMsg;

    /**
     * Invoice type is a string here, and this class checks it against no set of allowed codes.
     */
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;

    public String getQrKey() {
        return qrKey;
    }

    public void setQrKey(String qrKey) {
        this.qrKey = qrKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public int getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(int buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInvoicePhone() {
        return invoicePhone;
    }

    public void setInvoicePhone(String invoicePhone) {
        this.invoicePhone = invoicePhone;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getCustomMsg() {
        return customMsg;
    }

    public void setCustomMsg(String customMsg) {
        this.customMsg = customMsg;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }
}
