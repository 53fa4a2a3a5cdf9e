/*
 * Carries the building-service details of a fully digital invoice as six unannotated strings with
 * plain getters and setters.
 */
package kd.imc.bdm.common.openapi.alle;

/**
 * 数电建筑服务特定业务信息
 */
public class AllEInvoiceBuildInfo {

    /** 建筑项目名称 */
    private String buildingName;

    /** 建筑服务发生地（省市区县） */
    private String simpleAddress;

    /** 详细地址 */
    private String detailAddress;

    /** 跨地市标志 */
    private String crossCitySign;

    /** 土地增值税项目编号 */
    private String landTaxNo;

    /** 跨区域涉税事项报验管理编号 */
    private String crossCityTaxVerifyNo;

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    /**
     * The short and detailed addresses are separate fields, and neither is built from the other.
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
     * crossCitySign is a String, so any value is accepted and no fixed set of values is enforced
     * here.
     */
    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    /**
     * The two registration numbers are free strings, and nothing checks their presence or form.
     */
    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    public String getCrossCityTaxVerifyNo() {
        return crossCityTaxVerifyNo;
    }

    public void setCrossCityTaxVerifyNo(String crossCityTaxVerifyNo) {
        this.crossCityTaxVerifyNo = crossCityTaxVerifyNo;
    }
}
