/*
 * One vehicle record from the vehicle lookup. It holds identifiers, model, maker, capacity and
 * weight as strings, and the manufacture or import date as a Date. fastjson reads and writes that
 * date in the yyyy-MM-dd HH:mm:ss pattern.
 */
package kd.imc.bdm.common.dto.allele;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

/**
 * 数电机动车车辆（合格证）信息
 */
public class AllEleVehicleResponseDTO {

    /** 车辆识别代号/车架号码 */
    private String chassisNo;

    /** 车辆类型 */
    private String vehicleType;

    /** 车辆名称 */
    private String vehicleName;

    /** 厂牌型号 */
    private String model;

    /** 合格证号 */
    private String complianceNo;

    /** 进口证明书号 */
    private String importNo;

    /** 发动机号码 */
    private String engineNo;

    /** 生产企业名称 */
    private String manufacturer;

    /** 限乘人数 */
    private String vehicleCapacity;

    /** 吨位 */
    private String vehicleWeight;

    /** 车辆识别代号 UUID */
    private String vehicleUuid;

    /** 生产/进口日期 */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date mfgImportDate;

    /**
     * Has the same field name as AllEleVehicleRequestDTO, so the chassis number sent can be
     * matched against the one returned.
     */
    public String getChassisNo() {
        return chassisNo;
    }

    public void setChassisNo(String chassisNo) {
        this.chassisNo = chassisNo;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * The compliance and import numbers are separate fields, and this class does not require
     * either one.
     */
    public String getComplianceNo() {
        return complianceNo;
    }

    public void setComplianceNo(String complianceNo) {
        this.complianceNo = complianceNo;
    }

    public String getImportNo() {
        return importNo;
    }

    public void setImportNo(String importNo) {
        this.importNo = importNo;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * Capacity and weight are strings, so they keep whatever text was set. They must be parsed
     * before any arithmetic or numeric comparison.
     */
    public String getVehicleCapacity() {
        return vehicleCapacity;
    }

    public void setVehicleCapacity(String vehicleCapacity) {
        this.vehicleCapacity = vehicleCapacity;
    }

    public String getVehicleWeight() {
        return vehicleWeight;
    }

    public void setVehicleWeight(String vehicleWeight) {
        this.vehicleWeight = vehicleWeight;
    }

    /**
     * A separate identifier from chassisNo. The two are stored as received and not linked here.
     */
    public String getVehicleUuid() {
        return vehicleUuid;
    }

    public void setVehicleUuid(String vehicleUuid) {
        this.vehicleUuid = vehicleUuid;
    }

    /**
     * With the annotation, fastjson writes this Date as 19 characters (4+2+2 date digits, 2+2+2
     * time digits, 2 dashes, 1 space, 2 colons). Java code sees a plain Date.
     */
    public Date getMfgImportDate() {
        return mfgImportDate;
    }

    public void setMfgImportDate(Date mfgImportDate) {
        this.mfgImportDate = mfgImportDate;
    }
}
