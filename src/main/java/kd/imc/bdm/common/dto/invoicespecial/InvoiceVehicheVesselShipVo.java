/*
 * Holds the vehicle and vessel tax details of an invoice: policy number, plate or ship
 * registration number, tax period bounds and three BigDecimal amounts. Five fields carry
 * BeanFieldAnnotation keys that match their names in lowercase, while the two period dates carry
 * none; BillVehicheVesselShipVo, by contrast, annotates nothing. Accessors only store and return
 * values.
 */
package kd.imc.bdm.common.dto.invoicespecial;

import java.math.BigDecimal;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 车船税信息
 */
public class InvoiceVehicheVesselShipVo {

    /** 保险单号 */
    @BeanFieldAnnotation(dynamicFiled = "policyno")
    private String policyNo;

    /** 车牌号/船舶登记号 */
    @BeanFieldAnnotation(dynamicFiled = "vehplate")
    private String vehPlate;

    /** 税款所属期起 */
    private String periodStartDate;

    /** 税款所属期止 */
    private String periodEndDate;

    /** 代收车船税 */
    @BeanFieldAnnotation(dynamicFiled = "vehiclevesselamount")
    private BigDecimal vehicleVesselAmount;

    /** 滞纳金 */
    @BeanFieldAnnotation(dynamicFiled = "vehiclelateamount")
    private BigDecimal vehicleLateAmount;

    /** 金额合计 */
    @BeanFieldAnnotation(dynamicFiled = "vehicletotalamount")
    private BigDecimal vehicleTotalAmount;

    public String getPolicyNo() {
        return policyNo;
    }

    public void setPolicyNo(String policyNo) {
        this.policyNo = policyNo;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    /**
     * The period dates are the only unannotated fields here and are kept as strings, so neither
     * the date format nor start-before-end order is checked.
     */
    public String getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(String periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public String getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(String periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public BigDecimal getVehicleVesselAmount() {
        return vehicleVesselAmount;
    }

    public void setVehicleVesselAmount(BigDecimal vehicleVesselAmount) {
        this.vehicleVesselAmount = vehicleVesselAmount;
    }

    public BigDecimal getVehicleLateAmount() {
        return vehicleLateAmount;
    }

    public void setVehicleLateAmount(BigDecimal vehicleLateAmount) {
        this.vehicleLateAmount = vehicleLateAmount;
    }

    /**
     * The total is stored as given, not summed from the collected tax and late fee, so a caller
     * that changes either amount must also set this.
     */
    public BigDecimal getVehicleTotalAmount() {
        return vehicleTotalAmount;
    }

    public void setVehicleTotalAmount(BigDecimal vehicleTotalAmount) {
        this.vehicleTotalAmount = vehicleTotalAmount;
    }
}
