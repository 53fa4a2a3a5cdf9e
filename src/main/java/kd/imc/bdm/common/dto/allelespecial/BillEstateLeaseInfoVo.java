/*
 * Leasing details of real estate for the E06 special kind. Four fields map through
 * BeanFieldAnnotation to application form header fields. The lease start and end dates have no
 * annotation and are filled only through their setters.
 */
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 不动产经营租赁信息（特殊票种 E06），属性对应开票申请单表头字段。
 */
public class BillEstateLeaseInfoVo {

    /** 产权证书号 */
    @BeanFieldAnnotation(dynamicFiled = "propertyno")
    private String propertyNo;

    /** 不动产地址 */
    @BeanFieldAnnotation(dynamicFiled = "estateaddress")
    private String estateAddress;

    /** 跨地市标志 */
    @BeanFieldAnnotation(dynamicFiled = "crosscitysign")
    private String crossCitySign;

    /** 面积单位 */
    @BeanFieldAnnotation(dynamicFiled = "areaunit")
    private String areaUnit;

    /** 租赁期起 */
    private String startLeaseDate;

    /** 租赁期止 */
    private String endLeaseDate;

    public String getPropertyNo() {
        return propertyNo;
    }

    public void setPropertyNo(String propertyNo) {
        this.propertyNo = propertyNo;
    }

    public String getEstateAddress() {
        return estateAddress;
    }

    public void setEstateAddress(String estateAddress) {
        this.estateAddress = estateAddress;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    /**
     * Shares the dynamicFiled name areaunit with BillEstateSaleItemVo, which also offers a second
     * setter, setAreaunit.
     */
    public String getAreaUnit() {
        return areaUnit;
    }

    public void setAreaUnit(String areaUnit) {
        this.areaUnit = areaUnit;
    }

    /**
     * Annotation-driven copying does not touch the lease dates. As strings, they sort in date
     * order only when both use one zero-padded pattern.
     */
    public String getStartLeaseDate() {
        return startLeaseDate;
    }

    public void setStartLeaseDate(String startLeaseDate) {
        this.startLeaseDate = startLeaseDate;
    }

    /**
     * No check here keeps the end on or after the start.
     */
    public String getEndLeaseDate() {
        return endLeaseDate;
    }

    public void setEndLeaseDate(String endLeaseDate) {
        this.endLeaseDate = endLeaseDate;
    }
}
