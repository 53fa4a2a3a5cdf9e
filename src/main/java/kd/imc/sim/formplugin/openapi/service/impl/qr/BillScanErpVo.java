/*
 * Extends BillVo with the ERP order's amount and a cancellation flag read when a QR code is
 * scanned.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 扫码时从业务系统（ERP）拉取的订单：订单金额与取消状态（1 已取消）
 */
public class BillScanErpVo extends BillVo {

    private static final long serialVersionUID = 1L;

    private BigDecimal billAmount;

    /**
     * A plain int, so an unset value reads as 0; the class comment treats 1 as cancelled.
     */
    private int cancalState;

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(BigDecimal billAmount) {
        this.billAmount = billAmount;
    }

    public int getCancalState() {
        return cancalState;
    }

    public void setCancalState(int cancalState) {
        this.cancalState = cancalState;
    }
}
