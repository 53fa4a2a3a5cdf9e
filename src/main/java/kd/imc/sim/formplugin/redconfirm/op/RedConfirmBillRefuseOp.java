/*
 * Refusal is a thin wrapper: it passes flag N to the shared confirm-or-refuse helper, which makes
 * the tax-bureau call and updates the status.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 红字确认单拒绝：由对方（非录入方）拒绝确认单
 */
public class RedConfirmBillRefuseOp {

    /**
     * 向税局拒绝红字确认单。成功时确认状态改为税局返回的作废状态（销方录入购方否认 05，购方录入
     * 销方否认 06）；失败时状态不变，失败原因写入 failreason。单据不在此保存。
     */
    public static void redConfirmBillRefuseMethod(DynamicObject redConfirmBill, String account) {
        RedConfirmBillHelper.confirmOrRefuse(redConfirmBill, account, "N");
    }
}
