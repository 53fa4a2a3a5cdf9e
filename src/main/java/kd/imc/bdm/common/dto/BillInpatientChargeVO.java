package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 住院医疗收费明细（特殊票种 E10），属性对应 inpatientcharges 分录。
 */
public class BillInpatientChargeVO {

    /** 收费项目 */
    @BeanFieldAnnotation(dynamicFiled = "chargeitem")
    private String chargeItem;
 * 住院医疗服务的费用明细
 */
public class BillInpatientChargeVO {

    /** 费用项目名称 */
    @BeanFieldAnnotation(dynamicFiled = "chargename")
    private String chargeName;

    /** 金额 */
    @BeanFieldAnnotation(dynamicFiled = "chargeamount")
    private BigDecimal chargeAmount;

    /** 备注 */
    @BeanFieldAnnotation(dynamicFiled = "chargeremark")
    private String chargeRemark;

    public String getChargeItem() {
        return chargeItem;
    }

    public void setChargeItem(String chargeItem) {
        this.chargeItem = chargeItem;
    public String getChargeName() {
        return chargeName;
    }

    public void setChargeName(String chargeName) {
        this.chargeName = chargeName;
    }

    public BigDecimal getChargeAmount() {
        return chargeAmount;
    }

    public void setChargeAmount(BigDecimal chargeAmount) {
        this.chargeAmount = chargeAmount;
    }

    public String getChargeRemark() {
        return chargeRemark;
    }

    public void setChargeRemark(String chargeRemark) {
        this.chargeRemark = chargeRemark;
    }
}
