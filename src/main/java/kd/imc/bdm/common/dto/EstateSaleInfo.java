/*
 * Holds the estate sale section of a push message: property certificate, province, city and detail
 * address, the cross-city sign, land tax number, area unit, contract number and two amounts. It
 * also carries a list of sale items and a list of co-buyers. Every field is a String or a list
 * that is stored and returned as given, with no parsing, defaults or checks, so all validation
 * belongs to whoever reads the object.
 */
package kd.imc.bdm.common.dto;

import java.util.List;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;

/**
 * 新格式推送报文的不动产销售信息：V2 带明细列表和共同购买方，旧版为单条不动产。
 */
public class EstateSaleInfo {

    /** 产权证书号 */
    private String propertyNo;

    /** 省 */
    private String provinceAdress;

    /** 市 */
    private String cityAdreess;

    /** 详细地址 */
    private String detailAddress;

    /** 跨地市标志 */
    private String crossCitySign;

    /** 土地增值税项目编号 */
    private String landTaxNo;

    /** 面积单位 */
    private String areaUnit;

    /** 网签合同备案编号 */
    private String contractNo;

    /** 核定计税价格 */
    private String actualTurnover;

    /** 实际成交含税金额 */
    private String estimatedAmount;

    /** 是否有共同购买方 */
    private String estateSaleCoFlag;

    /** 不动产明细 */
    private List<BillEstateSaleItemVo> detailList;

    /** 共同购买方 */
    private List<EstateSaleCoBuyer> estateSaleCoBuyer;

    public String getPropertyNo() {
        return propertyNo;
    }

    public void setPropertyNo(String propertyNo) {
        this.propertyNo = propertyNo;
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
     * Kept as a String, so a value such as "1,000.00" or a blank string passes through unchanged;
     * convert it before doing arithmetic.
     */
    public String getActualTurnover() {
        return actualTurnover;
    }

    public void setActualTurnover(String actualTurnover) {
        this.actualTurnover = actualTurnover;
    }

    /**
     * Also a String; nothing here compares it with actualTurnover or checks that it is numeric.
     */
    public String getEstimatedAmount() {
        return estimatedAmount;
    }

    public void setEstimatedAmount(String estimatedAmount) {
        this.estimatedAmount = estimatedAmount;
    }

    /**
     * The flag and the co-buyer list are set independently, and nothing here keeps them
     * consistent, so a reader must check both.
     */
    public String getEstateSaleCoFlag() {
        return estateSaleCoFlag;
    }

    public void setEstateSaleCoFlag(String estateSaleCoFlag) {
        this.estateSaleCoFlag = estateSaleCoFlag;
    }

    /**
     * Null until set, with no empty default, so iterating it needs a null check.
     */
    public List<BillEstateSaleItemVo> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<BillEstateSaleItemVo> detailList) {
        this.detailList = detailList;
    }

    /**
     * Returns the stored list itself; it is null when no co-buyers were set.
     */
    public List<EstateSaleCoBuyer> getEstateSaleCoBuyer() {
        return estateSaleCoBuyer;
    }

    public void setEstateSaleCoBuyer(List<EstateSaleCoBuyer> estateSaleCoBuyer) {
        this.estateSaleCoBuyer = estateSaleCoBuyer;
    }
}
