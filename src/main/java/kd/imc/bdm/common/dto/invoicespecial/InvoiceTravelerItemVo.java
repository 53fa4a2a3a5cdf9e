/*
 * Holds one traveler line of a passenger-transport invoice as eight strings, each tagged with a
 * BeanFieldAnnotation key. It mirrors BillTravlerInfoVo field for field, but the place, seat and
 * transport keys here carry a traveler prefix, so the two types name the same data differently.
 * Accessors are plain pass-throughs, and unset fields read as null.
 */
package kd.imc.bdm.common.dto.invoicespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 旅客运输信息
 */
public class InvoiceTravelerItemVo {

    /** 出行人 */
    @BeanFieldAnnotation(dynamicFiled = "traveler")
    private String traveler;

    /** 证件类型 */
    @BeanFieldAnnotation(dynamicFiled = "travelercardtype")
    private String travelerCardType;

    /** 证件号码 */
    @BeanFieldAnnotation(dynamicFiled = "travelercardno")
    private String travelerCardNo;

    /** 出行日期 */
    @BeanFieldAnnotation(dynamicFiled = "traveldate")
    private String travelDate;

    /** 出发地 */
    @BeanFieldAnnotation(dynamicFiled = "travelerstartplace")
    private String travelerStartPlace;

    /** 到达地 */
    @BeanFieldAnnotation(dynamicFiled = "travelerendplace")
    private String travelerEndPlace;

    /** 座位等级 */
    @BeanFieldAnnotation(dynamicFiled = "travelerseatclass")
    private String travelerSeatClass;

    /** 交通工具类型 */
    @BeanFieldAnnotation(dynamicFiled = "travelertransporttype")
    private String travelerTransportType;

    public String getTraveler() {
        return traveler;
    }

    public void setTraveler(String traveler) {
        this.traveler = traveler;
    }

    public String getTravelerCardType() {
        return travelerCardType;
    }

    public void setTravelerCardType(String travelerCardType) {
        this.travelerCardType = travelerCardType;
    }

    public String getTravelerCardNo() {
        return travelerCardNo;
    }

    public void setTravelerCardNo(String travelerCardNo) {
        this.travelerCardNo = travelerCardNo;
    }

    /**
     * The travel date is text, and no parsing or format check happens here.
     */
    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

    /**
     * Start and end places are keyed travelerstartplace and travelerendplace, where the bill type
     * uses travelplace and destination.
     */
    public String getTravelerStartPlace() {
        return travelerStartPlace;
    }

    public void setTravelerStartPlace(String travelerStartPlace) {
        this.travelerStartPlace = travelerStartPlace;
    }

    public String getTravelerEndPlace() {
        return travelerEndPlace;
    }

    public void setTravelerEndPlace(String travelerEndPlace) {
        this.travelerEndPlace = travelerEndPlace;
    }

    /**
     * Seat class is keyed travelerseatclass where the bill type uses seatlevel, and transport type
     * is keyed travelertransporttype where it uses vehicletype.
     */
    public String getTravelerSeatClass() {
        return travelerSeatClass;
    }

    public void setTravelerSeatClass(String travelerSeatClass) {
        this.travelerSeatClass = travelerSeatClass;
    }

    public String getTravelerTransportType() {
        return travelerTransportType;
    }

    public void setTravelerTransportType(String travelerTransportType) {
        this.travelerTransportType = travelerTransportType;
    }
}
