/*
 * Holds one real-estate record for the invoice request, with sale fields, a lease period and a
 * plate number side by side. The same type serves AllEInvoiceRequestDTO's estateSaleInfo,
 * estateSaleItems and estateLeaseItems. Every accessor is a plain get or set with no validation,
 * and an unset property reads as null, including the two BigDecimal amounts.
 */
package kd.imc.bdm.common.openapi.alle;

import java.math.BigDecimal;

/**
 * 数电不动产销售（及复用的经营租赁）信息
 */
public class AllEInvoiceEstateSaleInfo {

    /** 不动产单位代码 */
    private String estateCode;

    /** 网签合同备案编号 */
    private String onLineContracteNo;

    /** 房屋产权证书/不动产权证号 */
    private String estateId;

    /** 不动产地址（省市区县） */
    private String simpleAddress;

    /** 省 */
    private String provinceAdress;

    /** 市 */
    private String cityAdreess;

    /** 详细地址 */
    private String detailAddress;

    /** 跨地市标志 */
    private String crossCitySign;

    /** 面积单位 */
    private String areaUnit;

    /** 土地增值税项目编号 */
    private String landTaxNo;

    /** 核定计税价格 */
    private BigDecimal approvedPrice;

    /** 实际成交含税金额 */
    private BigDecimal actualTurnover;

    /** 租赁期起 */
    private String startLeaseDate;

    /** 租赁期止 */
    private String endLeaseDate;

    /** 车牌号 */
    private String carBrandNo;

    public String getEstateCode() {
        return estateCode;
    }

    public void setEstateCode(String estateCode) {
        this.estateCode = estateCode;
    }

    public String getOnLineContracteNo() {
        return onLineContracteNo;
    }

    public void setOnLineContracteNo(String onLineContracteNo) {
        this.onLineContracteNo = onLineContracteNo;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    /**
     * The property names provinceAdress and cityAdreess are spelled this way in the accessors, and
     * any code that reads or writes them by name must use these exact spellings.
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

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getAreaUnit() {
        return areaUnit;
    }

    public void setAreaUnit(String areaUnit) {
        this.areaUnit = areaUnit;
    }

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    /**
     * The approved price and actual turnover are stored as the BigDecimal objects given, scale
     * included, with no rounding and no link between them; 1000.00 and 1000 keep their different
     * scales.
     */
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

    /**
     * The lease dates are here so that estateLeaseItems, typed as a list of this class, can carry
     * a lease period; sale records may leave them null.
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

    /**
     * carBrandNo is a plain String like the rest, and nothing in this class reads it or relates it
     * to the estate fields.
     */
    public String getCarBrandNo() {
        return carBrandNo;
    }

    public void setCarBrandNo(String carBrandNo) {
        this.carBrandNo = carBrandNo;
    }
}
