/*
 * Holds tractor and combine-harvester details as three Strings whose annotations pair them with
 * the invoice fields engineno, chassisno and vehicletypename. An instance sits in
 * AllEInvoiceRequestDTO.tractorInfo, which simpleSpecialFiled removes from request JSON when it is
 * null or an empty object.
 */
package kd.imc.bdm.common.openapi.alle;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 拖拉机和联合收割机特定业务信息
 */
public class AllEInvoiceTractorDTO {

    /** 发动机号码 */
    @BeanFieldAnnotation(dynamicFiled = "engineno")
    private String engineNo;

    /** 底盘号/机架号 */
    @BeanFieldAnnotation(dynamicFiled = "chassisno")
    private String chassisNo;

    /** 车辆类型 */
    @BeanFieldAnnotation(dynamicFiled = "vehicletypename")
    private String vehicleTypeName;

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    public String getChassisNo() {
        return chassisNo;
    }

    public void setChassisNo(String chassisNo) {
        this.chassisNo = chassisNo;
    }

    public String getVehicleTypeName() {
        return vehicleTypeName;
    }

    public void setVehicleTypeName(String vehicleTypeName) {
        this.vehicleTypeName = vehicleTypeName;
    }
}
