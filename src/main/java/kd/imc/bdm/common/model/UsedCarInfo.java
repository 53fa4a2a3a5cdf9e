/*
 * Seller, buyer and vehicle-registration data for a used-car invoice, held by VehicleInvoice in
 * its usedCarInfo field. Five fields carry BeanFieldAnnotation with the name of a vehicle-invoice
 * entity field. The seller name, tax number, address, phone and nation carry none. buyerProperty
 * here names the same entity field as VehicleInvoice.buyerProperty, so both objects can hold a
 * value for one target.
 */
package kd.imc.bdm.common.model;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 二手车发票的买卖双方与车辆登记信息，带注解的字段对应机动车发票 sim_vatinvoice_vehicles 的字段
 */
public class UsedCarInfo {

    /** 卖方名称 */
    private String sellerName;

    /** 卖方税号/身份证号 */
    private String sellerTaxNo;

    /** 卖方地址 */
    private String sellerrAddress;

    /** 卖方电话 */
    private String sellerPhone;

    /** 卖方性质：0 企业，1 个人 */
    @BeanFieldAnnotation(dynamicFiled = "sellerproperty")
    private String sellerProperty;

    /** 卖方国籍/地区代码 */
    private String sellerNation;

    /** 买方性质：0 企业，1 个人 */
    @BeanFieldAnnotation(dynamicFiled = "buyerproperty")
    private String buyerProperty;

    /** 车牌照号 */
    @BeanFieldAnnotation(dynamicFiled = "licenseplate")
    private String licensePlate;

    /** 登记证号 */
    @BeanFieldAnnotation(dynamicFiled = "registrationno")
    private String registrationNo;

    /** 转入地车辆管理所名称 */
    @BeanFieldAnnotation(dynamicFiled = "vehicleadminoffice")
    private String vehicleAdminOffice;

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    /**
     * Under JavaBeans rules this getter names the property sellerrAddress, so any by-name binding
     * uses that spelling; renaming the getter changes the property name.
     */
    public String getSellerrAddress() {
        return sellerrAddress;
    }

    public void setSellerrAddress(String sellerrAddress) {
        this.sellerrAddress = sellerrAddress;
    }

    public String getSellerPhone() {
        return sellerPhone;
    }

    public void setSellerPhone(String sellerPhone) {
        this.sellerPhone = sellerPhone;
    }

    /**
     * Holds the seller-type code as a string; any value is accepted and none is checked against 0
     * or 1.
     */
    public String getSellerProperty() {
        return sellerProperty;
    }

    public void setSellerProperty(String sellerProperty) {
        this.sellerProperty = sellerProperty;
    }

    public String getSellerNation() {
        return sellerNation;
    }

    public void setSellerNation(String sellerNation) {
        this.sellerNation = sellerNation;
    }

    public String getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(String buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    /**
     * Licence plate, registration number and admin office each carry an entity field name, unlike
     * the seller contact fields.
     */
    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getRegistrationNo() {
        return registrationNo;
    }

    public void setRegistrationNo(String registrationNo) {
        this.registrationNo = registrationNo;
    }

    public String getVehicleAdminOffice() {
        return vehicleAdminOffice;
    }

    public void setVehicleAdminOffice(String vehicleAdminOffice) {
        this.vehicleAdminOffice = vehicleAdminOffice;
    }
}
