/*
 * Holds one traveler line of a passenger-transport bill as eight strings, each tagged with a
 * BeanFieldAnnotation key. Getters and setters pass values through untouched, so formats such as
 * the travel date are never checked here, and unset fields read as null.
 */
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 旅客运输明细（特殊票种 E09），属性对应 travelers 分录。
 */
public class BillTravlerInfoVo {

    /** 出行人 */
    @BeanFieldAnnotation(dynamicFiled = "traveler")
    private String traveler;

    /** 出行人证件类型 */
    @BeanFieldAnnotation(dynamicFiled = "travelercardtype")
    private String travelerCardType;

    /** 出行人证件号码 */
    @BeanFieldAnnotation(dynamicFiled = "travelercardno")
    private String travelerCardNo;

    /** 出行日期 */
    @BeanFieldAnnotation(dynamicFiled = "traveldate")
    private String travelDate;

    /** 出发地 */
    @BeanFieldAnnotation(dynamicFiled = "travelplace")
    private String travelPlace;

    /** 到达地 */
    @BeanFieldAnnotation(dynamicFiled = "destination")
    private String destination;

    /** 交通工具类型 */
    @BeanFieldAnnotation(dynamicFiled = "vehicletype")
    private String vehicleType;

    /** 等级 */
    @BeanFieldAnnotation(dynamicFiled = "seatlevel")
    private String seatLevel;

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
     * The date is kept as text, so whatever format the source supplies is carried forward
     * unchanged.
     */
    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

    /**
     * The first four keys here match InvoiceTravelerItemVo exactly, but travelplace, destination,
     * vehicletype and seatlevel differ from its traveler-prefixed keys for the same data.
     */
    public String getTravelPlace() {
        return travelPlace;
    }

    public void setTravelPlace(String travelPlace) {
        this.travelPlace = travelPlace;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    /**
     * Seat level is free text, and this class enforces no list of allowed grades.
     */
    public String getSeatLevel() {
        return seatLevel;
    }

    public void setSeatLevel(String seatLevel) {
        this.seatLevel = seatLevel;
    }
}
