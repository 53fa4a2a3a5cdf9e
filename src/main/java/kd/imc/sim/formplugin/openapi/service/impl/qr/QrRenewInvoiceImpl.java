/*
 * Handles a scan-to-renew request for an issued invoice and either queues it for merchant approval
 * or submits a red confirmation straight away. The JSON payload is parsed, and a distributed lock
 * keyed on the invoice number is held while doProcess runs its checks in order, returning a
 * failure at the first one that does not pass. The checks are: no existing renew record, the
 * invoice exists, its status is normal, its total is not negative, and the inherited permission
 * check passes. It then builds a sim_scan_renew_record from the request's buyer fields and the
 * invoice's amounts, taking the bill number and date from a linked source bill when there is one.
 * The inherited renew setting decides whether the record is saved as a temporary bill or submitted
 * through QrRenewHelper and then saved.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.redconfirm.helper.QrRenewHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫码换开发票
 */
public class QrRenewInvoiceImpl extends AbstractQrGetBillService {
    private static final Log LOGGER = LogFactory.getLog(QrRenewInvoiceImpl.class);
    /**
     * Value of the setting's renewapprove field that sends a request down the approval path: the
     * record is saved as a temporary bill and a "0101" failure is returned instead of a
     * submission.
     */
    private static final String RENEW_APPROVE_TEMP = "0";

    @Override
    public ApiResult processer(RequestVo paramsVo) {
        if (paramsVo == null || StringUtils.isBlank(paramsVo.getData())) {
            return ResponseVo.fail("ERROR", ResManager.loadKDString("数据传入为空", "QrRenewInvoiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        JSONObject param = JSON.parseObject(paramsVo.getData());
        String invoiceNo = param.getString("invoiceNo");

        if (StringUtils.isBlank(invoiceNo)) {
            return ResponseVo.fail("ERROR", ResManager.loadKDString("发票号码不能为空", "QrRenewInvoiceImpl_1", "imc-sim-webapi", new Object[0]));
        }

        LOGGER.info("QrRenewInvoice 入参：" + paramsVo.getData());

        // The lock is keyed per invoice number, so two concurrent submissions for the same invoice
        // cannot both pass the existing-record check and create two records. Try-with-resources
        // releases it on every return path, including the early rejection when tryLock reports
        // failure.
        try (DLock lock = DLock.create("QR_RENEW_" + invoiceNo)) {
            if (!lock.tryLock()) {
                return ResponseVo.fail("ERROR", ResManager.loadKDString("换开处理中，请勿重复提交",
                        "QrRenewInvoiceImpl_8", "imc-sim-webapi", new Object[0]));
            }
            return doProcess(param, invoiceNo);
        }
    }

    /**
     * Runs only while the per-invoice lock is held. Every rejection is returned as a ResponseVo
     * failure with code "ERROR", and nothing is saved before the renew setting is read.
     */
    private ApiResult doProcess(JSONObject param, String invoiceNo) {
        //判断是否已存在换开记录
        DynamicObject existRecord = QueryServiceHelper.queryOne("sim_scan_renew_record", "id",
                new QFilter("oldinvoiceno", "=", invoiceNo).toArray());
        // Any record with this oldinvoiceno blocks the request, whatever that record's status, so
        // each invoice number can be renewed at most once.
        if (existRecord != null) {
            return ResponseVo.fail("ERROR", ResManager.loadKDString("已存在换开记录",
                    "QrRenewInvoiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        // The query selects no fields and serves only to find the id. loadSingle then loads the
        // full object so that invoicestatus, orgid, the amounts and the primary key are available
        // below.
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "", new QFilter("invoiceno", "=", invoiceNo).toArray());
        if (invoice == null) {
            return ResponseVo.fail("ERROR", ResManager.loadKDString("未查询到对应发票",
                    "QrRenewInvoiceImpl_3", "imc-sim-webapi", new Object[0]));
        }
        invoice = BusinessDataServiceHelper.loadSingle(invoice.get("id"), "sim_vatinvoice");
        //发票可用状态
        if(!InvoiceStatus.isAbsoluteNormal(invoice.getString("invoicestatus"))){
            return ResponseVo.fail("ERROR", ResManager.loadKDString("发票状态异常，不允许换开",
                    "QrRenewInvoiceImpl_9", "imc-sim-webapi", new Object[0]));
        }
        //发票负数
        BigDecimal totalAmount = invoice.getBigDecimal("totalamount");
        // A null total skips this check, and a zero total passes; only a value below zero is
        // rejected.
        if(totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) < 0){
            return ResponseVo.fail("ERROR",ResManager.loadKDString("负数发票不允许换开",
                    "QrRenewInvoiceImpl_11",
                    "imc-sim-webapi",new Object[0]));
        }
        String invoiceType = invoice.getString("invoicetype");
        String qrKey = param.getString("qrKey");
        // Each of the four known result strings maps to its own message. Any other result,
        // including null, lets processing continue.
        String checkResult = checkRenewPermission(invoice, invoiceNo, invoiceType, qrKey);
        if("NOT_ALLOW".equals(checkResult)){
            return ResponseVo.fail("ERROR", ResManager.loadKDString("税号不允许换开",
                    "QrRenewInvoiceImpl_4", "imc-sim-webapi", new Object[0]));
        }
        else if("OVER_LIMIT_DATE".equals(checkResult)){
            return ResponseVo.fail("ERROR", ResManager.loadKDString("选择的发票所属订单超过指定时间范围，发票不允许换开",
                    "QrRenewInvoiceImpl_5", "imc-sim-webapi", new Object[0]));
        }
        else if("INVOICE_USED".equals(checkResult)){
            return ResponseVo.fail("ERROR",ResManager.loadKDString("该发票已入账，不允许换开",
                    "QrRenewInvoiceImpl_10",
                    "imc-sim-webapi",new Object[0]));
        }
        else if("INVOICE_USED_QUERY_FAILED".equals(checkResult)){
            return ResponseVo.fail("ERROR",ResManager.loadKDString("查询发票可用状态失败，请稍后重试",
                    "QrRenewInvoiceImpl_13",
                    "imc-sim-webapi",new Object[0]));
        }

        // The status is fixed to "2". Buyer fields come from the request, and amounts come from
        // the invoice: amount from invoiceamount, tax from totaltax, taxamount from totalamount.
        // billdate starts as the current time and is replaced below when a source bill is found.
        // redorderno gets a fresh UUID.next() value per record.
        DynamicObject renewRecord = BusinessDataServiceHelper.newDynamicObject("sim_scan_renew_record");
        renewRecord.set("org", invoice.get("orgid"));
        renewRecord.set("status", "2");
        renewRecord.set("buyername", param.getString("buyerName"));
        renewRecord.set("buyertaxno", param.getString("buyerTaxpayerId"));
        renewRecord.set("buyertype", param.getString("buyerProperty"));
        renewRecord.set("buyeraddr", param.getString("buyerAddressAndTel"));
        renewRecord.set("buyerbank", param.getString("buyerBankAndAccount"));
        renewRecord.set("buyerphone", param.getString("buyerRecipientPhone"));
        renewRecord.set("buyeremail", param.getString("buyerRecipientMail"));
        renewRecord.set("remark", param.getString("remark"));
        renewRecord.set("qrkey", param.getString("qrKey"));
        renewRecord.set("oldbuyername", invoice.getString("buyername"));
        renewRecord.set("oldinvoiceno", invoiceNo);
        renewRecord.set("billdate", new Date());
        renewRecord.set("createtime", new Date());
        renewRecord.set("redorderno", UUID.next());
        renewRecord.set("amount", invoice.get("invoiceamount"));
        renewRecord.set("tax", invoice.get("totaltax"));
        renewRecord.set("taxamount", invoice.get("totalamount"));

        // The relation table links the invoice id (tbillid) to its source bill id (sbillid). Only
        // one relation is read, and if either lookup returns nothing the record keeps the current
        // date and has no bill number.
        DynamicObject billInvRelation = QueryServiceHelper.queryOne("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "=", invoice.getPkValue()).toArray());
        if (billInvRelation != null) {
            DynamicObject originalBill = QueryServiceHelper.queryOne("sim_original_bill",
                    String.join(",", "billno", "billdate"),
                    new QFilter("id", "=", billInvRelation.get("sbillid")).toArray());
            if (originalBill != null) {
                renewRecord.set("billno", originalBill.getString("billno"));
                renewRecord.set("billdate", originalBill.getDate("billdate"));
            }
        }


        DynamicObject setting = queryRenewSetting(invoice, invoiceType, qrKey);
        String renewApprove = setting.getString("renewapprove");
        if (RENEW_APPROVE_TEMP.equals(renewApprove)) {
            renewRecord.set("billstatus", BillStatusEnum.TEMP_SAVE.getCode());
            // The record is persisted as TEMP_SAVE, yet the caller receives a failure-shaped
            // response with code "0101" telling the buyer to wait for merchant approval.
            ImcSaveServiceHelper.save(renewRecord);
            return ResponseVo.fail("0101", ResManager.loadKDString("商家已开启换开审核，请等待商家审核",
                    "QrRenewInvoiceImpl_6", "imc-sim-webapi", new Object[0]));
        } else {
            renewRecord.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
            // Submission runs before the save, so whatever the helper sets on renewRecord is
            // included in it. The record is saved even when the helper returns an error result.
            ApiResult submitResult = QrRenewHelper.submitRedConfirm(renewRecord, invoice);
            ImcSaveServiceHelper.save(renewRecord);
            if(submitResult != null){
                return submitResult;
            }
            else{
                // A linked red confirmation bill whose status equals the BUYER_CONFIRM code still
                // counts as success. The message inserts a line separator and the bill's number,
                // asking the buyer's finance staff to confirm it within 72 hours.
                Object redConfirmId = renewRecord.get("redconfirmid");
                if(redConfirmId != null){
                    DynamicObject redConfirm = QueryServiceHelper.queryOne("sim_red_confirm_bill",
                            String.join(",", "confirmstatus", "number"),
                            new QFilter("id", "=", redConfirmId).toArray());
                    if(redConfirm != null
                            && RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode().equals(redConfirm.getString("confirmstatus"))){
                        return ResponseVo.success(String.format(ResManager.loadKDString("发票已被使用（入账或勾选等），请贵公司财务人员72小时内在电子税局确认红字确认单后，才能成功换开。%1$s红字确认单编号:%2$s",
                                "QrRenewInvoiceImpl_12",
                                "imc-sim-webapi",new Object[0]), System.lineSeparator(), redConfirm.getString("number")), "");
                    }
                }
            }
            // Reached when the helper returned null and there is no linked red confirmation bill
            // or it is not in BUYER_CONFIRM status.
            return ResponseVo.success(ResManager.loadKDString("提交换开成功", "QrRenewInvoiceImpl_7", "imc-sim-webapi", new Object[0]),"");
        }

    }

}
