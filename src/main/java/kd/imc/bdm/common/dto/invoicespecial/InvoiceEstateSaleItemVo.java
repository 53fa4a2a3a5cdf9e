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
    @BeanFieldAnnotation(dynamicFiled = "detailaddress")
    private String detailAddress;

    /** 省 */
    @BeanFieldAnnotation(dynamicFiled = "provinceaddress")
    private String provinceAdress;

    /** 市 */
    @BeanFieldAnnotation(dynamicFiled = "cityaddress")
    private String cityAdreess;

    /** 跨地市标志 */
    @BeanFieldAnnotation(dynamicFiled = "crosscitysign")
    private String crossCitySign;

    /** 面积单位 */
    @BeanFieldAnnotation(dynamicFiled = "areaunit")
    private String areaunit;

    /** 不动产权证号 */
    @BeanFieldAnnotation(dynamicFiled = "estateid")
    private String estateId;

    /** 土地增值税项目编号 */
    @BeanFieldAnnotation(dynamicFiled = "landtaxno")
    private String landTaxNo;

    /** 网签合同编号 */
    @BeanFieldAnnotation(dynamicFiled = "estatecode")
    private String estateCode;

    /** 核定计税价格 */
    @BeanFieldAnnotation(dynamicFiled = "approvedprice")
    private BigDecimal approvedPrice;

    /** 实际成交含税金额 */
    @BeanFieldAnnotation(dynamicFiled = "actualturnover")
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

    public BigDecimal getApprovedPrice() {
        return approvedPrice;
    }

    public void setApprovedPrice(BigDecimal approvedPrice) {
        this.approvedPrice = approvedPrice;
    }

    public BigDecimal getActualTurnover() {
        return actualTurnover;
    }

    public void setActualTurnover(BigDecimal actualTurnover) {
        this.actualTurnover = actualTurnover;
    }
}
