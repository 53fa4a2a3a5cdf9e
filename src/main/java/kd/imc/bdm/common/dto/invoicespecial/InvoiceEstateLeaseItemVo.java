/*
 * Holds the real-estate lease details of an invoice as nine strings. The first seven fields use
 * the same BeanFieldAnnotation keys as InvoiceEstateSaleItemVo, including the sale prefix, while
 * the two lease dates carry no annotation. Accessors are plain pass-throughs, so nothing is
 * validated and unset fields read as null.
 */
package kd.imc.bdm.common.dto.invoicespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 不动产经营租赁信息
 */
public class InvoiceEstateLeaseItemVo {

    /** 不动产地址（省市） */
    @BeanFieldAnnotation(dynamicFiled = "simpleaddress")
    private String simpleAddress;

    /** 详细地址 */
    @BeanFieldAnnotation(dynamicFiled = "saledetailaddress")
    private String detailAddress;

    /** 省 */
    @BeanFieldAnnotation(dynamicFiled = "saleprincename")
    private String provinceAdress;

    /** 市 */
    @BeanFieldAnnotation(dynamicFiled = "salecityname")
    private String cityAdreess;

    /** 跨地市标志 */
    @BeanFieldAnnotation(dynamicFiled = "salecrosscitysign")
    private String crossCitySign;

    /** 面积单位 */
    @BeanFieldAnnotation(dynamicFiled = "saleunit")
    private String areaunit;

    /** 不动产权证号 */
    @BeanFieldAnnotation(dynamicFiled = "saleestateid")
    private String estateId;

    /** 租赁起 */
    private String startLeaseDate;

    /** 租赁止 */
    private String endLeaseDate;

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
     * Province and city are held apart from simpleAddress, which carries both in one string, and
     * no code here keeps the three consistent.
     */
    public String getProvinceAdress() {
        return provinceAdress;
    }

    public void setProvinceAdress(String provinceAdress) {
        this.provinceAdress = provinceAdress;
    }

    public String getCityAdreess() {
        return cityAdreess;
    }

    public void setCityAdreess(String cityAdreess) {
        this.cityAdreess = cityAdreess;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    /**
     * Area unit is stored as text, with no fixed set of units checked.
     */
    public String getAreaunit() {
        return areaunit;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    /**
     * The lease start and end dates are the only fields without a BeanFieldAnnotation, so they
     * have no annotation key. Both are strings, and the class does not check that start comes
     * before end.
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
}
