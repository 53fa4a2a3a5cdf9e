/*
 * Cancels an issued invoice through the invoicing platform, then records the cancellation locally.
 * cancelInvoice checks the invoice state and cancelOnDevice sends the request, throwing on a
 * failed answer. Only after that does updateInvoiceAbolishStatus write the status, date, canceller
 * and reason, so a platform failure leaves the local record unchanged. The vehicle path skips the
 * state check and takes its terminal number from the caller instead of from the invoice.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 发票作废：在开票设备上作废（开票平台操作 invoice/cancel），成功后回写作废状态、作废日期、作废人
 */
public class InvoiceCancelHelper {

    /** 开票平台的作废操作 */
    public static final String CANCEL_OPERATION = "invoice/cancel";

    /** 机动车发票表的作废状态 */
    private static final String VEHICLE_CANCEL = "2";

    /**
     * 作废一张已开具的正常发票；发票状态不对或平台拒绝时抛出 MsgException
     */
    public static void cancelInvoice(DynamicObject invoice, String canceler, String abolishReason) {
        // 单据批量作废先把发票置为处理中（开票中）再在后台作废
        boolean submitted = IssueStatusEnum.submit.getCode().equals(invoice.getString("issuestatus"));
        // && binds tighter than ||, so the rule is: fail when the issue status is neither ok nor
        // submitted, or when the invoice status is not normal. A submitted but normal invoice
        // passes, and an ok but already cancelled one fails.
        if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus")) && !submitted
                || !InvoiceStatus.NORMAL.equals(invoice.getString("invoicestatus"))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_ERROR_STATUS.getCode(), String.format(
                    ResManager.loadKDString("发票（代码“%1$s”,号码“%2$s”）不是已开具的正常发票，不能作废。",
                            "InvoiceCancelHelper_0", "imc-sim-common"),
                    invoice.getString("invoicecode"), invoice.getString("invoiceno")));
        }
        // The platform call comes first, so if it throws, neither status write below happens.
        cancelOnDevice(invoice, invoice.getString("terminalno"), canceler, abolishReason);
        if (submitted) {
            // This is persisted before updateInvoiceAbolishStatus reloads the record, so the
            // stored copy it loads and saves no longer carries the submitted status.
            invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
            ImcSaveServiceHelper.update(invoice);
        }
        updateInvoiceAbolishStatus(invoice, canceler, abolishReason, "sim_vatinvoice");
    }

    /** 作废机动车发票：按开票点（终端）在设备上作废，再回写机动车发票表 */
    public static void cancelVehicleInvoice(DynamicObject vehicleInvoice, String terminalNo, String canceler,
                                            String abolishReason) {
        cancelOnDevice(vehicleInvoice, terminalNo, canceler, abolishReason);
        updateInvoiceAbolishStatus(vehicleInvoice, canceler, abolishReason, "sim_vatinvoice_vehicles");
    }

    /**
     * 回写作废：发票状态为作废（机动车发票表为 2，其余为 6），作废日期为当前时间，作废人、作废原因为传入值
     */
    public static void updateInvoiceAbolishStatus(DynamicObject invoice, String canceler, String abolishReason,
                                                  String entityName) {
        // Uses the freshly loaded stored copy when there is one, so the save writes the stored
        // values plus the four fields below. The caller's object is used only when nothing is
        // stored under its key.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), entityName);
        DynamicObject target = stored == null ? invoice : stored;
        target.set("invoicestatus", "sim_vatinvoice_vehicles".equals(entityName) ? VEHICLE_CANCEL : InvoiceStatus.CANCEL);
        target.set("invaliddate", new Date());
        target.set("invalider", canceler);
        target.set("abolishreason", abolishReason);
        ImcSaveServiceHelper.save(target);
    }

    /**
     * Builds an insertion-ordered JSON request (the true flag) from the invoice's seller tax
     * number, device, type, code, number and issue time, plus the caller's canceller and reason.
     */
    private static void cancelOnDevice(DynamicObject invoice, String terminalNo, String canceler, String abolishReason) {
        JSONObject request = new JSONObject(true);
        request.put("taxNo", invoice.getString("salertaxno"));
        request.put("deviceNo", invoice.getString("jqbh"));
        request.put("terminalNo", terminalNo);
        request.put("invoiceType", invoice.getString("invoicetype"));
        request.put("isElePaper", invoice.getString("iselepaper"));
        request.put("invoiceCode", invoice.getString("invoicecode"));
        request.put("invoiceNo", invoice.getString("invoiceno"));
        request.put("issueTime", DateUtils.format(invoice.getDate("issuetime"), DateUtils.YYYY_MM_DD_HH_MM_SS));
        request.put("canceler", canceler);
        request.put("abolishReason", abolishReason);
        JSONObject answer = AllEleServiceHelper.callPlatform(CANCEL_OPERATION, request);
        if (!AllEleServiceHelper.isSuccess(answer)) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_REVOKE_FAIL.getCode(), answer.getString("message"));
        }
    }
}
