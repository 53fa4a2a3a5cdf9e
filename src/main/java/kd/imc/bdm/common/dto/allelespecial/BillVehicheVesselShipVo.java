/*
 * Holds the vehicle and vessel tax details of a bill: policy number, plate, tax period bounds and
 * three amounts. Unlike InvoiceVehicheVesselShipVo, none of its fields has a BeanFieldAnnotation,
 * so it has no key mapping of its own and values move only through its accessors.
 */
package kd.imc.bdm.common.dto.allelespecial;

import java.math.BigDecimal;

/**
 * 车船税特定业务的车船税信息（保单号、车牌号、所属期起止、车船税、滞纳金、金额合计）
 */
public class BillVehicheVesselShipVo {

    private String policyNo;
    private String vehPlate;
    /**
     * Period start and end stay strings, and the class neither compares them nor checks their
     * format.
     */
    private String periodStartDate;
    private String periodEndDate;
    private BigDecimal vehicleVesselAmount;
    private BigDecimal vehicleLateAmount;
    /**
     * The total is stored as given and is not computed from the tax and late-fee amounts above, so
     * a caller that sets those must set this too.
     */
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

    public BigDecimal getVehicleTotalAmount() {
        return vehicleTotalAmount;
    }

    public void setVehicleTotalAmount(BigDecimal vehicleTotalAmount) {
        this.vehicleTotalAmount = vehicleTotalAmount;
    }
}
