/*
 * Handles an open-API request to void the paper invoices issued under one bill number. processer
 * parses the JSON payload into a BillCancelVo and validates the canceler and the abolish reason.
 * It then loads the bill's invoices through BillHelper and rejects the whole request if any
 * invoice fails a per-invoice check. The eligible invoices, or the red invoices tied to them when
 * there are any, go to executeBatchCancelInvoice. That method saves them and voids each one on a
 * pool thread that carries the caller's RequestContext. The reply only confirms submission, and a
 * refusal for an invoice is written back to that invoice later.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.InvoiceCancelHelper;
import kd.imc.sim.common.vo.BillCancelVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.helper.BillHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

public class BillCancelServiceImpl implements OpenApiService {

    private static final Log LOG = LogFactory.getLog(BillCancelServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        BillCancelVo cancelVo;

        try {
            // fastjson throws on malformed JSON or on a type mismatch, and both cases return the
            // same generic error.
            cancelVo = JSON.parseObject(requestVo.getData(), BillCancelVo.class);
        } catch (Exception e) {
            LOG.error("传入参数不合法", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("传入作废业务数据不合法。",
                            "BillCancelServiceImpl_0", "imc-sim-webapi", new Object[]{}));
        }

        // A payload that parses to null gets the same error as a malformed one.
        if (null == cancelVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("传入作废业务数据不合法。",
                            "BillCancelServiceImpl_0", "imc-sim-webapi", new Object[]{}));
        }

        if (StringUtils.isEmpty(cancelVo.getBillNo())) {
            return ResponseVo.fail("100301",
                    ResManager.loadKDString("单据编号不能为空",
                            "BillCancelServiceImpl_1", "imc-sim-webapi", new Object[]{}));
        }

        if (StringUtils.isEmpty(cancelVo.getCanceler())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(),
                    ResManager.loadKDString("发票“作废人”不能为空。",
                            "BillCancelServiceImpl_2", "imc-sim-webapi", new Object[]{}));
        }

        if (!(GBKUtils.checkValidGbk(cancelVo.getCanceler()))) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(),
                    String.format(ResManager.loadKDString("发票作废人“%s”包含非“GBK编码”字符。",
                            "BillCancelServiceImpl_3", "imc-sim-webapi", new Object[]{}),
                            cancelVo.getCanceler()));
        }

        // The limit of 10 is measured with GBKUtils.getGBKLength, not with String.length(), so the
        // encoding check above runs first.
        if (GBKUtils.getGBKLength(cancelVo.getCanceler()) > 10) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(),
                    String.format(ResManager.loadKDString("发票作废人“%s”字符长度应小于等于10。",
                            "BillCancelServiceImpl_4", "imc-sim-webapi", new Object[]{}),
                            cancelVo.getCanceler()));
        }

        // The reason checks run even when no reason is sent, so their result for an empty reason
        // depends on GBKUtils.
        if (!(GBKUtils.checkValidGbk(cancelVo.getAbolishReason()))) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(),
                    String.format(ResManager.loadKDString("发票作废原因“%s”包含“非GBK编码”字符。",
                            "BillCancelServiceImpl_5", "imc-sim-webapi", new Object[]{}),
                            cancelVo.getAbolishReason()));
        }
        // The abolish reason is rejected when its GBKUtils length exceeds 40.
        if (GBKUtils.getGBKLength(cancelVo.getAbolishReason()) > 40) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(),
                    String.format(ResManager.loadKDString("发票“作废原因”字符长度应小于等于20，“%s”长度不符合。",
                            "BillCancelServiceImpl_6", "imc-sim-webapi", new Object[]{}),
                            cancelVo.getAbolishReason()));
        }

        List<DynamicObject> invObjList;
        try {
            // OrgCode may be blank here; any MsgException from the lookup becomes a 100401 reply
            // carrying its message.
            invObjList = BillHelper.getInvoiceListByBillNo(cancelVo.getBillNo(), cancelVo.getOrgCode());
        } catch (MsgException msgException) {
            return ResponseVo.fail("100401", msgException.getErrorMsg());
        }

        List<DynamicObject> invoiceList = new ArrayList<>();
        HashSet<Long> hashSet = new HashSet<>();

        // For invoices flagged by AllEleAuthHelper.isElePaper, the abolish reason must be exactly
        // one of these codes (checked below).
        ImmutableSet<String> elePaperCancelReason = ImmutableSet.of("01", "03", "04", "05");
        // Every invoice must pass every check, and the first failure returns at once. Because the
        // status updates happen only after this loop, a rejected request leaves all invoices
        // untouched.
        for (DynamicObject invoiceDynamicObject : invObjList) {
            // The seller tax number is compared only when the caller supplies one; it must then
            // equal each invoice's salertaxno.
            if (!(StringUtils.isBlank(cancelVo.getSellerTaxpayerId())) && !invoiceDynamicObject.getString("salertaxno").equals(cancelVo.getSellerTaxpayerId())) {
                return ResponseVo.fail("100402",
                        ResManager.loadKDString("销方税号和单据下的发票税号不一致，请检查。",
                                "BillCancelServiceImpl_7", "imc-sim-webapi", new Object[]{}));
            }
            if (!InvoiceUtils.isPaperInvoice(invoiceDynamicObject.getString("invoicetype"))) {
                return ResponseVo.fail("100404",
                        String.format(ResManager.loadKDString("单据编号“%s”对应发票种类是“电子发票”，不能进行作废。",
                                "BillCancelServiceImpl_8", "imc-sim-webapi", new Object[]{}),
                                cancelVo.getBillNo()));
            }

            // Only invoices whose invoicestatus is not "6" and whose issuestatus equals
            // IssueStatusEnum.ok are kept for voiding. Skipped invoices still go through the
            // remaining checks.
            if (!"6".equals(invoiceDynamicObject.getString("invoicestatus"))
                    && IssueStatusEnum.ok.getCode().equals(invoiceDynamicObject.getString("issuestatus"))) {
                invoiceList.add(invoiceDynamicObject);
            }

            if (EquipmentHelper.isDisableJQBH(invoiceDynamicObject.getString("salertaxno"), invoiceDynamicObject.getString("jqbh"))) {
                return ResponseVo.fail("100405",
                        String.format(ResManager.loadKDString("单据编号“%s”对应发票所关联的“发票设备”已经禁用，不能进行作废。",
                                "BillCancelServiceImpl_9", "imc-sim-webapi", new Object[]{}),
                                cancelVo.getBillNo()));
            }

            if (AllEleAuthHelper.isElePaper(invoiceDynamicObject.getString("iselepaper")) && !elePaperCancelReason.contains(cancelVo.getAbolishReason())) {
                return ResponseVo.fail("100407",
                        ResManager.loadKDString("单据所开发票为数电纸票，数电纸票作废时，作废原因不能为空，可选原因为开票有误、服务终止、销货退回、其他。",
                                "BillCancelServiceImpl_10", "imc-sim-webapi", new Object[]{}));
            }
            // Organisation ids are gathered from every invoice of the bill, including those not
            // kept for voiding.
            hashSet.add(invoiceDynamicObject.getDynamicObject("orgid").getLong("id"));
        }
        // OrgCode is required unless exactly one organisation was seen. For example, invoices from
        // orgs 10 and 20 with a blank OrgCode give 100402. An empty invoice list (size 0) with a
        // blank OrgCode also ends here, before the 100303 check.
        if (hashSet.size() != 1 && StringUtils.isBlank(cancelVo.getOrgCode())) {
            return ResponseVo.fail("100402",
                    String.format(ResManager.loadKDString("单据编号“%s”存在不同组织，需要传入“OrgCode”。",
                            "BillCancelServiceImpl_11", "imc-sim-webapi", new Object[]{}),
                            cancelVo.getBillNo()));
        }

        if (invoiceList.isEmpty()) {
            return ResponseVo.fail("100303",
                    String.format(ResManager.loadKDString("单据编号“%s”没有可作废的发票。",
                            "BillCancelServiceImpl_12", "imc-sim-webapi", new Object[]{}),
                            cancelVo.getBillNo()));
        }

        // Red invoices are collected in two ways. An eligible invoice with a non-empty
        // originalinvoicecode is one itself. For an eligible invoice with invoicestatus "3", the
        // sim_vatinvoice whose originalinvoicecode/originalinvoiceno match its
        // invoicecode/invoiceno is loaded.
        List<DynamicObject> redInvoiceList = new ArrayList<>();
        for (DynamicObject invoiceDynamicObject : invoiceList) {
            if (!StringUtils.isEmpty(invoiceDynamicObject.getString("originalinvoicecode"))) {
                redInvoiceList.add(invoiceDynamicObject);
            } else if ("3".equals(invoiceDynamicObject.getString("invoicestatus"))) {
                QFilter qFilter = new QFilter("originalinvoicecode", "=", invoiceDynamicObject.getString("invoicecode"));
                qFilter.and("originalinvoiceno", "=", invoiceDynamicObject.getString("invoiceno"));
                DynamicObject redObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), qFilter.toArray());
                redInvoiceList.add(redObj);
            }
        }
        // If any red invoice was found, only the red list is voided and the other eligible
        // invoices are not submitted.
        if (redInvoiceList.isEmpty()) {
            executeBatchCancelInvoice(invoiceList, cancelVo);
        } else {
            executeBatchCancelInvoice(redInvoiceList, cancelVo);
        }

        // Success is returned as soon as the pool task is handed off, before any invoice has
        // actually been voided.
        return ResponseVo.success(ResManager.loadKDString("批量作废提交成功。",
                "BillCancelServiceImpl_13", "imc-sim-webapi", new Object[]{}));
    }

    private void executeBatchCancelInvoice(List<DynamicObject> invoiceList, BillCancelVo cancelVo) {
        // The context is captured on the request thread because the lambda below runs on a pool
        // thread.
        RequestContext context = RequestContext.get();

        // Unless the VOLUME_INVOICE_CREATE_PDF config value is "1", each invoice is marked
        // submitted. The save below then persists that status before the asynchronous cancel
        // starts.
        if (!"1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF))) {
            for (DynamicObject invoice : invoiceList) {
                invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
            }
        }
        // 提交之后再发作废的交互
        ImcSaveServiceHelper.update(invoiceList);

        ThreadPools.executeOnceIncludeRequestContext("imc_executeBatchCancelInvoice", () -> {
            RequestContext.copyAndSet(context);
            // Invoices are voided one at a time. A MsgException affects only its own invoice,
            // while any other exception ends the loop for the remaining invoices.
            for (DynamicObject invoice : invoiceList) {
                try {
                    InvoiceCancelHelper.cancelInvoice(invoice, cancelVo.getCanceler(), cancelVo.getAbolishReason());
                } catch (MsgException e) {
                    // 作废被拒：开票状态退回开票成功，拒绝原因记入失败原因
                    LOG.info("invoice " + invoice.getString("invoiceno") + " cancel refused: " + e.getErrorMsg());
                    invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
                    invoice.set("failreason", e.getErrorMsg());
                    // Each refused invoice is saved on its own, so the rest of the batch keeps the
                    // status set before the task started.
                    ImcSaveServiceHelper.update(invoice);
                }
            }
        });
    }
}
