/*
 * Sends a pending-confirmation email for a red confirmation bill through the platform and keeps
 * one push record per send in the push entity. sendEmailImm builds the request from the bill,
 * calls the platform, then saves the outcome. deletePushRecord removes those records by bill id.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 红字确认单邮件：通知对方确认，推送记录保存在 sim_red_confirm_push
 */
public class RedConfirmBillMailHelper {

    /**
     * Shared by the send and delete methods, both keyed on the billid field of the push record.
     */
    private static final String PUSH_ENTITY = "sim_red_confirm_push";

    /**
     * 立即发送红字确认单待确认邮件：销方录入待购方确认（02）的确认单发给购方邮箱（buyeremail），
     * 购方录入待销方确认（03）的发给确认单记下的邮箱（也是 buyeremail，取自蓝票）；其他状态或没有邮箱时不发送。
     * 发送结果记入推送记录（pushstatus 1 成功，2 失败）。
     */
    public static void sendEmailImm(DynamicObject redConfirm) {
        String confirmStatus = redConfirm.getString("confirmstatus");
        if (!"02".equals(confirmStatus) && !"03".equals(confirmStatus)) {
            return;
        }
        String email = redConfirm.getString("buyeremail");
        if (StringUtils.isBlank(email)) {
            return;
        }
        // Ordered JSON keeps to, subject and content in insertion order in the request.
        JSONObject request = new JSONObject(true);
        request.put("to", email);
        request.put("subject", String.format(ResManager.loadKDString("红字确认单%s待您确认", "RedConfirmBillMailHelper_0", "imc-sim-formplugin"),
                redConfirm.getString("number")));
        // The first placeholder is the entering party: the seller name for status 02 and the buyer
        // name for 03, so the recipient sees who created the bill.
        request.put("content", String.format(ResManager.loadKDString("%1$s录入了红字确认单%2$s（原蓝字发票%3$s，红冲金额%4$s，税额%5$s），请登录电子税务局确认。",
                        "RedConfirmBillMailHelper_1", "imc-sim-formplugin"),
                "02".equals(confirmStatus) ? redConfirm.getString("salername") : redConfirm.getString("buyername"),
                redConfirm.getString("number"), redConfirm.getString("originalinvoiceno"),
                redConfirm.getBigDecimal("invoiceamount").toPlainString(), redConfirm.getBigDecimal("totaltax").toPlainString()));
        JSONObject answer = AllEleServiceHelper.callPlatform("msg/red-confirm-mail", request);
        DynamicObject push = BusinessDataServiceHelper.newDynamicObject(PUSH_ENTITY);
        push.set("billid", redConfirm.getPkValue());
        push.set("email", email);
        // A record is saved for failures too, so each send attempt that gets past the status and
        // email checks leaves one row.
        push.set("pushstatus", AllEleServiceHelper.isSuccess(answer) ? "1" : "2");
        push.set("pushtime", new Date());
        push.set("message", answer.getString("message"));
        ImcSaveServiceHelper.save(push);
    }

    /**
     * 删除确认单的邮件推送记录
     */
    public static void deletePushRecord(List<Object> redConfirmPks) {
        // Removes every push record whose billid is in the list, including several records left by
        // repeated sends for one bill.
        DeleteServiceHelper.delete(PUSH_ENTITY, new QFilter("billid", "in", redConfirmPks).toArray());
    }
}
