/*
 * Holds one named fee and its amount as a plain bean with a getter and setter for each of its two
 * fields.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 住院医疗服务的费用明细
 */
public class BillInpatientChargeVO {

    /** 费用项目名称 */
    @BeanFieldAnnotation(dynamicFiled = "chargename")
    private String chargeName;

    /** 金额 */
    @BeanFieldAnnotation(dynamicFiled = "chargeamount")
    private BigDecimal chargeAmount;

    public String getChargeName() {
        return chargeName;
    }

    public void setChargeName(String chargeName) {
        this.chargeName = chargeName;
    }

    /**
     * Null until setChargeAmount is called, since the field has no initializer.
     */
    public BigDecimal getChargeAmount() {
        return chargeAmount;
    }

    public void setChargeAmount(BigDecimal chargeAmount) {
        this.chargeAmount = chargeAmount;
    }
}
