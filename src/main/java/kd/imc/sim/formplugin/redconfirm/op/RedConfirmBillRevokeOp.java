/*
 * Revokes a red confirmation bill at the tax bureau by building a request from the bill and
 * writing the outcome back onto it; the caller must save the bill afterwards.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;

/**
 * 红字确认单撤销：由录入方向税局撤销确认单
 */
public class RedConfirmBillRevokeOp {

    /**
     * 向税局撤销红字确认单。成功时确认单的确认状态改为税局返回的状态（作废）；失败时状态不变，
     * 失败原因写入 failreason。单据不在此保存。
     */
    public static void redConfirmBillRevokeMethod(DynamicObject redConfirmBill, String account) {
        JSONObject request = new JSONObject();
        // The shared helper chooses the tax number from the bill rather than reading it from a
        // single field.
        request.put("taxNo", RedConfirmHelper.getRedConfirmRevokeTaxNo(redConfirmBill));
        request.put("account", account);
        request.put("govRedConfirmBillUuid", redConfirmBill.getString("govuuid"));
        request.put("redConfirmBillNo", redConfirmBill.getString("number"));
        JSONObject answer = AllEleServiceHelper.callPlatform("allele/red-confirm-revoke", request);
        if (AllEleServiceHelper.isSuccess(answer)) {
            redConfirmBill.set("confirmstatus", answer.getJSONObject("data").getString("status"));
            // Clearing failreason on success stops an earlier failure message from staying on a
            // bill that is now revoked.
            redConfirmBill.set("failreason", "");
        } else {
            redConfirmBill.set("failreason", answer.getString("message"));
        }
    }
}
