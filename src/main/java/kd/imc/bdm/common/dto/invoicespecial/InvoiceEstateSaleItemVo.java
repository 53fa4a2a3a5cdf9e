/*
 * Holds the real-estate sale details of an invoice as nine strings plus two BigDecimal amounts,
 * every field tagged with a BeanFieldAnnotation key. Its first seven fields and keys repeat those
 * of InvoiceEstateLeaseItemVo, and it adds the land tax project number, the estate unit code and
 * the two prices. Accessors only store and return values, so a missing amount reads as null, not
 * zero.
 */
package kd.imc.bdm.common.dto.invoicespecial;

import java.math.BigDecimal;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 不动产销售信息
 */
public class InvoiceEstateSaleItemVo {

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

    /** 土地增值税项目编号 */
    @BeanFieldAnnotation(dynamicFiled = "salelandtaxno")
    private String landTaxNo;

    /** 不动产单位代码 */
    @BeanFieldAnnotation(dynamicFiled = "saleestatecode")
    private String estateCode;

    /** 核定计税价格 */
    @BeanFieldAnnotation(dynamicFiled = "assessmenttaxamount")
    private BigDecimal approvedPrice;

    /** 实际成交含税金额 */
    @BeanFieldAnnotation(dynamicFiled = "actualtotalamount")
    private BigDecimal actualTurnover;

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
     * provinceAdress and cityAdreess map to saleprincename and salecityname, while simpleAddress
     * holds the combined province-and-city text separately.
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
     * Land tax project number and estate code are free-form strings with no length or format
     * check.
     */
    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    public String getEstateCode() {
        return estateCode;
    }

    public void setEstateCode(String estateCode) {
        this.estateCode = estateCode;
    }

    /**
     * The assessed taxable price is keyed assessmenttaxamount and the actual turnover
     * actualtotalamount, so the Java and annotation names differ for both amounts.
     */
    public BigDecimal getApprovedPrice() {
        return approvedPrice;
    }

    public void setApprovedPrice(BigDecimal approvedPrice) {
        this.approvedPrice = approvedPrice;
    }

    /**
     * BigDecimal keeps the amount exact. The class applies no scale or rounding and does not
     * relate it to approvedPrice.
     */
    public BigDecimal getActualTurnover() {
        return actualTurnover;
    }

    public void setActualTurnover(BigDecimal actualTurnover) {
        this.actualTurnover = actualTurnover;
    }
}
