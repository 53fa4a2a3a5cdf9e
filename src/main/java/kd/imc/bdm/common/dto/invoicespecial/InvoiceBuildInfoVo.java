/*
 * Holds the construction-service details of an invoice header as five strings, each field tagged
 * with a BeanFieldAnnotation key. The accessors only store and return values, so an unset field
 * reads as null.
 */
package kd.imc.bdm.common.dto.invoicespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 建筑服务信息（取自发票表头）
 */
public class InvoiceBuildInfoVo {

    /** 建筑项目名称 */
    @BeanFieldAnnotation(dynamicFiled = "buildingname")
    private String buildingName;

    /** 建筑服务发生地 */
    @BeanFieldAnnotation(dynamicFiled = "simpleaddress")
    private String simpleAddress;

    /** 详细地址 */
    @BeanFieldAnnotation(dynamicFiled = "detailaddress")
    private String detailAddress;

    /** 跨地市标志 */
    @BeanFieldAnnotation(dynamicFiled = "crosscitysign")
    private String crossCitySign;

    /** 土地增值税项目编号 */
    @BeanFieldAnnotation(dynamicFiled = "landtaxno")
    private String landTaxNo;

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    /**
     * simpleAddress and detailAddress are separate keys, and the class neither joins nor splits
     * them.
     */
    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    /**
     * The cross-city sign is a string flag, not a boolean, so its coding is whatever the source
     * field holds.
     */
    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    /**
     * Keyed landtaxno here, whereas InvoiceEstateSaleItemVo uses salelandtaxno for its land tax
     * project number.
     */
    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }
}
