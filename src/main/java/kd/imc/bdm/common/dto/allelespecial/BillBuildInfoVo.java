/*
 * Construction service details for the E03 special kind. Each of the five fields carries a
 * BeanFieldAnnotation naming an application form header field, so annotation-driven copying moves
 * them between the form and this object without per-field code.
 */
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 建筑服务信息（特殊票种 E03），属性对应开票申请单表头字段。
 */
public class BillBuildInfoVo {

    /** 建筑服务发生地 */
    @BeanFieldAnnotation(dynamicFiled = "buildaddress")
    private String buildAddress;

    /** 详细地址 */
    @BeanFieldAnnotation(dynamicFiled = "builddetailaddress")
    private String buildDetailAddress;

    /** 建筑项目名称 */
    @BeanFieldAnnotation(dynamicFiled = "buildprojectname")
    private String buildProjectName;

    /** 跨地市标志 */
    @BeanFieldAnnotation(dynamicFiled = "crosscitysign")
    private String crossCitySign;

    /** 土地增值税项目编号 */
    @BeanFieldAnnotation(dynamicFiled = "landtaxno")
    private String landTaxNo;

    /**
     * The place of service and the detailed address are separate strings. Neither is checked or
     * combined here.
     */
    public String getBuildAddress() {
        return buildAddress;
    }

    public void setBuildAddress(String buildAddress) {
        this.buildAddress = buildAddress;
    }

    public String getBuildDetailAddress() {
        return buildDetailAddress;
    }

    public void setBuildDetailAddress(String buildDetailAddress) {
        this.buildDetailAddress = buildDetailAddress;
    }

    public String getBuildProjectName() {
        return buildProjectName;
    }

    public void setBuildProjectName(String buildProjectName) {
        this.buildProjectName = buildProjectName;
    }

    /**
     * The dynamicFiled name crosscitysign is also used in BillEstateLeaseInfoVo and
     * BillEstateSaleItemVo. A change to that header field name affects each of them.
     */
    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    /**
     * Shares the dynamicFiled name landtaxno with BillEstateSaleItemVo.
     */
    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }
}
