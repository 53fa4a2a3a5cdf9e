/*
 * One sale or lease line of real estate, matching a row of the estatesales entry. Most fields map
 * through BeanFieldAnnotation, but simpleAddress, the two lease dates and estateId have none and
 * are set only in code. Two setters, setAreaUnit and setAreaunit, write the same areaUnit field,
 * so either property name fills it.
 */
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 不动产销售、租赁明细（特殊票种 E05/E06）。属性对应 sim_original_bill 的 estatesales 分录。
 */
public class BillEstateSaleItemVo {

    /** 不动产单元代码/产权证书号 */
    @BeanFieldAnnotation(dynamicFiled = "propertyno")
    private String propertyNo;

    /** 省 */
    @BeanFieldAnnotation(dynamicFiled = "province")
    private String provinceAdress;

    /** 市 */
    @BeanFieldAnnotation(dynamicFiled = "city")
    private String cityAdreess;

    /** 详细地址 */
    @BeanFieldAnnotation(dynamicFiled = "detailaddress")
    private String detailAddress;

    /** 不含省市拆分的地址 */
    private String simpleAddress;

    /** 跨地市标志 */
    @BeanFieldAnnotation(dynamicFiled = "crosscitysign")
    private String crossCitySign;

    /** 土地增值税项目编号 */
    @BeanFieldAnnotation(dynamicFiled = "landtaxno")
    private String landTaxNo;

    /** 面积单位 */
    @BeanFieldAnnotation(dynamicFiled = "areaunit")
    private String areaUnit;

    /** 网签合同备案编号 */
    @BeanFieldAnnotation(dynamicFiled = "contractno")
    private String contractNo;

    /** 核定计税价格 */
    @BeanFieldAnnotation(dynamicFiled = "actualturnover")
    private String actualTurnover;

    /** 实际成交含税金额 */
    @BeanFieldAnnotation(dynamicFiled = "estimatedamount")
    private String estimatedAmount;

    /** 租赁期起 */
    private String startLeaseDate;

    /** 租赁期止 */
    private String endLeaseDate;

    /**
     * Uses the same dynamicFiled name propertyno as BillEstateLeaseInfoVo.
     */
    public String getPropertyNo() {
        return propertyNo;
    }

    public void setPropertyNo(String propertyNo) {
        this.propertyNo = propertyNo;
    }

    /**
     * The accessors keep the spelling provinceAdress, so name-based bean mapping expects
     * provinceAdress while annotation mapping uses province.
     */
    public String getProvinceAdress() {
        return provinceAdress;
    }

    public void setProvinceAdress(String provinceAdress) {
        this.provinceAdress = provinceAdress;
    }

    /**
     * Likewise, the property is named cityAdreess for bean mapping but maps to city through the
     * annotation.
     */
    public String getCityAdreess() {
        return cityAdreess;
    }

    public void setCityAdreess(String cityAdreess) {
        this.cityAdreess = cityAdreess;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    /**
     * Has no annotation, so only code fills it. Nothing here derives it from the province, city or
     * detail fields.
     */
    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    public String getAreaUnit() {
        return areaUnit;
    }

    public void setAreaUnit(String areaUnit) {
        this.areaUnit = areaUnit;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    /**
     * Both amounts are strings, and "900" sorts after "1000" in string order. Parse them to
     * BigDecimal before comparing or adding.
     */
    public String getActualTurnover() {
        return actualTurnover;
    }

    public void setActualTurnover(String actualTurnover) {
        this.actualTurnover = actualTurnover;
    }

    public String getEstimatedAmount() {
        return estimatedAmount;
    }

    public void setEstimatedAmount(String estimatedAmount) {
        this.estimatedAmount = estimatedAmount;
    }

    /**
     * The lease dates have no annotation, so annotation-driven copying from the entry leaves them
     * null unless code sets them.
     */
    public String getStartLeaseDate() {
        return startLeaseDate;
    }

    public void setStartLeaseDate(String startLeaseDate) {
        this.startLeaseDate = startLeaseDate;
    }

    public String getEndLeaseDate() {
        return endLeaseDate;
    }

    public void setEndLeaseDate(String endLeaseDate) {
        this.endLeaseDate = endLeaseDate;
    }

    /** 不动产单元代码（预览时取自销售不动产明细） */
    private String estateId;

    /**
     * Kept apart from propertyNo. The two are not synchronised here.
     */
    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    /** 面积单位（预览时取自销售不动产明细的销售单位） */
    public void setAreaunit(String areaunit) {
        // Writes the same field as setAreaUnit. The lowercase u gives a second bean property,
        // areaunit, which matches the dynamicFiled name, so a setter reached through either
        // spelling fills one value.
        this.areaUnit = areaunit;
    }
}
