/*
 * Holds one cross-region tax matter: its inspection number, the project and its location, and a
 * validity window. Each of the seven fields carries a BeanFieldAnnotation naming a column, so
 * annotation-driven copying can move a record into this object or back without per-field code. All
 * values are strings that this class does not check.
 */
package kd.imc.bdm.common.dto.allele;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 跨区域涉税事项（报验管理编号及项目信息），字段对应 sim_cross_region
 */
public class AllECrossCityTaxVerifyNoQueryDTO {

    /** 跨区域涉税事项报验管理编号 */
    @BeanFieldAnnotation(dynamicFiled = "crosscitytaxverifyno")
    private String crossCityTaxVerifyNo;

    /** 项目名称 */
    @BeanFieldAnnotation(dynamicFiled = "projectname")
    private String projectName;

    /** 跨区域地区编码 */
    @BeanFieldAnnotation(dynamicFiled = "crosscityareacode")
    private String crossCityAreaCode;

    /** 跨区域街道 */
    @BeanFieldAnnotation(dynamicFiled = "crosscitystreet")
    private String crossCityStreet;

    /** 跨区域详细地址 */
    @BeanFieldAnnotation(dynamicFiled = "crosscityaddress")
    private String crossCityAddress;

    /** 有效期起 */
    @BeanFieldAnnotation(dynamicFiled = "taxvaliditystartdate")
    private String taxValidityStartDate;

    /** 有效期止 */
    @BeanFieldAnnotation(dynamicFiled = "taxvalidityenddate")
    private String taxValidityEndDate;

    /**
     * AllECrossRegionQueryVO names the same kind of number crossRegionTaxVerifyNo. Because the two
     * spellings differ, copying by property name between the classes will not carry this value.
     */
    public String getCrossCityTaxVerifyNo() {
        return crossCityTaxVerifyNo;
    }

    public void setCrossCityTaxVerifyNo(String crossCityTaxVerifyNo) {
        this.crossCityTaxVerifyNo = crossCityTaxVerifyNo;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Area code, street and detailed address are three separate strings. Nothing here joins them
     * into one address line.
     */
    public String getCrossCityAreaCode() {
        return crossCityAreaCode;
    }

    public void setCrossCityAreaCode(String crossCityAreaCode) {
        this.crossCityAreaCode = crossCityAreaCode;
    }

    public String getCrossCityStreet() {
        return crossCityStreet;
    }

    public void setCrossCityStreet(String crossCityStreet) {
        this.crossCityStreet = crossCityStreet;
    }

    public String getCrossCityAddress() {
        return crossCityAddress;
    }

    public void setCrossCityAddress(String crossCityAddress) {
        this.crossCityAddress = crossCityAddress;
    }

    /**
     * The validity dates are strings. Text order matches date order only when both use one
     * zero-padded pattern such as yyyy-MM-dd, where "2024-02-01" sorts before "2024-10-01" as it
     * should.
     */
    public String getTaxValidityStartDate() {
        return taxValidityStartDate;
    }

    public void setTaxValidityStartDate(String taxValidityStartDate) {
        this.taxValidityStartDate = taxValidityStartDate;
    }

    /**
     * No check here keeps the end on or after the start.
     */
    public String getTaxValidityEndDate() {
        return taxValidityEndDate;
    }

    public void setTaxValidityEndDate(String taxValidityEndDate) {
        this.taxValidityEndDate = taxValidityEndDate;
    }
}
