/*
 * Issues one pending invoice and keeps its stored issue status in step with each stage.
 * issueInvoice marks the invoice underway and saves it, then sends the request from
 * buildIssueRequest to the platform. It stores timeout when the call throws MsgException and
 * failed when the platform refuses; otherwise it hands the answer data to writeBackIssueResult.
 * That method stores the issued numbers and the red-flush balances. For a red invoice it then
 * takes a distributed lock named after the original invoice, under which deductBlueInvoice lowers
 * the blue invoice's balances and sets its status.
 */
package kd.imc.sim.mq.consumer.service;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 开具一张待开发票：按发票组装开票请求发给开票平台（税控设备或税局通道），平台编号后回写发票代码、号码、开票日期、
 * 版式文件地址与开票状态；红票开具成功后扣减原蓝票的剩余可红冲金额并更新其发票状态。
 * 开票平台的操作为 invoice/issue，同一订单号重复提交时平台返回第一次开具的结果。
 */
public class IssueInvoiceServiceImpl {

    private static final Log LOG = LogFactory.getLog(IssueInvoiceServiceImpl.class);

    /** 开票平台的开票操作 */
    public static final String ISSUE_OPERATION = "invoice/issue";

    public static void issueInvoice(DynamicObject invoice) {
        // An invoice already issued is left untouched, so a message delivered twice does not issue
        // it again.
        if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            return;
        }
        // The underway status is saved before the remote call, so while the platform works the
        // stored row shows the invoice in progress, and SimQueueConsumer, which selects only
        // submit status, does not pick it up again.
        invoice.set("issuestatus", IssueStatusEnum.underway.getCode());
        ImcSaveServiceHelper.save(invoice);
        JSONObject answer;
        try {
            answer = AllEleServiceHelper.callPlatform(ISSUE_OPERATION, buildIssueRequest(invoice));
        } catch (MsgException e) {
            invoice.set("issuestatus", IssueStatusEnum.timeout.getCode());
            invoice.set("failreason", e.getErrorMsg());
            ImcSaveServiceHelper.save(invoice);
            return;
        }
        // Here the platform did answer but refused, and its message becomes the fail reason.
        if (!AllEleServiceHelper.isSuccess(answer)) {
            LOG.info("invoice " + invoice.getString("billno") + " refused: " + answer.getString("message"));
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("failreason", answer.getString("message"));
            ImcSaveServiceHelper.save(invoice);
            return;
        }
        writeBackIssueResult(invoice, answer.getJSONObject("data"));
    }

    /** 开票请求：发票表头与明细 */
    public static JSONObject buildIssueRequest(DynamicObject invoice) {
        // Passing true makes fastjson keep keys in insertion order, so the request lists header
        // fields in the order written here.
        JSONObject request = new JSONObject(true);
        request.put("taxNo", invoice.getString("salertaxno"));
        request.put("deviceNo", invoice.getString("jqbh"));
        request.put("terminalNo", invoice.getString("terminalno"));
        request.put("invoiceType", invoice.getString("invoicetype"));
        request.put("isElePaper", invoice.getString("iselepaper"));
        request.put("orderNo", invoice.getString("orderno"));
        request.put("billNo", invoice.getString("billno"));
        request.put("specialType", invoice.getString("specialtype"));
        request.put("sellerName", invoice.getString("salername"));
        request.put("sellerAddressAndTel", invoice.getString("saleraddr"));
        request.put("sellerBankAndAccount", invoice.getString("salerbank"));
        request.put("buyerTaxNo", invoice.getString("buyertaxno"));
        request.put("buyerName", invoice.getString("buyername"));
        request.put("buyerAddressAndTel", invoice.getString("buyeraddr"));
        request.put("buyerBankAndAccount", invoice.getString("buyerbank"));
        request.put("buyerEmail", invoice.getString("buyeremail"));
        request.put("buyerPhone", invoice.getString("buyerphone"));
        request.put("drawer", invoice.getString("drawer"));
        request.put("payee", invoice.getString("payee"));
        request.put("reviewer", invoice.getString("reviewer"));
        request.put("remark", invoice.getString("remark"));
        request.put("invoiceAmount", invoice.getBigDecimal("invoiceamount"));
        request.put("totalTax", invoice.getBigDecimal("totaltax"));
        request.put("totalAmount", invoice.getBigDecimal("totalamount"));
        // The original-invoice and red-info fields are put for every invoice; for a blue invoice
        // they carry whatever the row holds.
        request.put("originalInvoiceCode", invoice.getString("originalinvoicecode"));
        request.put("originalInvoiceNo", invoice.getString("originalinvoiceno"));
        request.put("redInfoBillNo", invoice.getString("infocode"));
        request.put("redReason", invoice.getString("redreason"));
        JSONArray items = new JSONArray();
        // One row per invoice line, in the order of the items collection. Quantity, unit price and
        // tax rate go out as strings, while amount and tax go out as BigDecimal.
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            JSONObject row = new JSONObject(true);
            row.put("seq", item.get("seq"));
            row.put("lineProperty", item.getString("rowtype"));
            row.put("goodsName", item.getString("goodsname"));
            row.put("revenueCode", item.getString("goodscode"));
            row.put("specification", item.getString("specification"));
            row.put("unit", item.getString("unit"));
            row.put("quantity", item.getString("num"));
            row.put("price", item.getString("unitprice"));
            row.put("amount", item.getBigDecimal("amount"));
            row.put("taxRate", item.getString("taxrate"));
            row.put("tax", item.getBigDecimal("tax"));
            row.put("privilegeFlag", item.getString("taxpremark"));
            row.put("privilegeContent", item.getString("zzstsgl"));
            items.add(row);
        }
        request.put("items", items);
        return request;
    }

    /**
     * 回写开票结果（data 含 invoiceCode、invoiceNo、issueTime、fileUrl）；蓝票的剩余可红冲金额、数量、税额为全额，
     * 红票则扣减原蓝票的剩余可红冲。
     */
    public static void writeBackIssueResult(DynamicObject invoice, JSONObject data) {
        invoice.set("invoicecode", data.getString("invoiceCode"));
        invoice.set("invoiceno", data.getString("invoiceNo"));
        invoice.set("issuetime", DateUtils.handleDate(data.getString("issueTime")));
        invoice.set("fileurl", data.getString("fileUrl"));
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicestatus", InvoiceStatus.NORMAL);
        invoice.set("failreason", null);
        // An invoice counts as red only when its amount is negative and it names an original
        // invoice number. For example, -300 with an original number is red, while -300 with a
        // blank original number takes the blue branch and stores -300 as its remaining amount.
        boolean red = invoice.getBigDecimal("invoiceamount").signum() < 0
                && StringUtils.isNotBlank(invoice.getString("originalinvoiceno"));
        if (red) {
            // A red invoice is not itself flushed again, so its remaining red-flushable amount is
            // set to zero.
            invoice.set("remainredamount", BigDecimal.ZERO);
        } else {
            // A fresh blue invoice can be flushed in full, so its header and line balances start
            // equal to the issued amount, quantity and tax.
            invoice.set("remainredamount", invoice.getBigDecimal("invoiceamount"));
            invoice.set("remainredtax", invoice.getBigDecimal("totaltax"));
            for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                item.set("itemremainredamount", item.getBigDecimal("amount"));
                item.set("itemremainrednum", item.getBigDecimal("num"));
                item.set("itemremainredtax", item.getBigDecimal("tax"));
            }
        }
        // The red invoice is saved with its issue result before the blue invoice is touched, so an
        // exception during the deduction still leaves the red invoice recorded as issued.
        ImcSaveServiceHelper.save(invoice);
        if (red) {
            // The lock key is built from the original code and number, so red invoices against the
            // same blue invoice deduct one at a time instead of reading the same balance and
            // overwriting each other's result. The try-with-resources releases the lock when the
            // deduction ends or throws.
            try (DLock lock = DLock.create("sim_vatinvoice_deductblue_" + invoice.getString("originalinvoicecode")
                    + "_" + invoice.getString("originalinvoiceno"))) {
                lock.lock();
                deductBlueInvoice(invoice);
            }
        }
    }

    /** 红票开具后扣减原蓝票：按明细行号（originseq）扣减行的剩余可红冲，表头扣减金额与税额，扣完为全额红冲，否则部分红冲 */
    private static void deductBlueInvoice(DynamicObject redInvoice) {
        // Finds the blue invoice by the red invoice's original code and number. When none is
        // stored, nothing is deducted and the red invoice stays saved as issued.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(redInvoice.getString("originalinvoicecode"),
                        redInvoice.getString("originalinvoiceno")).toArray());
        if (blue == null) {
            return;
        }
        // Red amounts are negative, so adding them lowers the balance: a blue remain of 1000 plus
        // a red -300 gives 700. Results below zero are clamped to zero when stored, but the
        // unclamped remain still decides the status below.
        BigDecimal remain = blue.getBigDecimal("remainredamount").add(redInvoice.getBigDecimal("invoiceamount"));
        blue.set("remainredamount", remain.max(BigDecimal.ZERO));
        blue.set("remainredtax", blue.getBigDecimal("remainredtax").add(redInvoice.getBigDecimal("totaltax")).max(BigDecimal.ZERO));
        DynamicObjectCollection blueItems = blue.getDynamicObjectCollection("items");
        for (DynamicObject redItem : redInvoice.getDynamicObjectCollection("items")) {
            // A red line without an originseq points to no blue line, so for it only the header
            // balances are lowered.
            if (redItem.get("originseq") == null) {
                continue;
            }
            for (DynamicObject blueItem : blueItems) {
                // Each blue line whose index from RedConfirmBillHelper.blueItemIndex equals the
                // red line's originseq has its amount, quantity and tax balances lowered by the
                // red line's values, each clamped at zero. The inner loop does not stop at the
                // first match.
                if (RedConfirmBillHelper.blueItemIndex(blueItems, blueItem) == redItem.getInt("originseq")) {
                    blueItem.set("itemremainredamount", blueItem.getBigDecimal("itemremainredamount")
                            .add(redItem.getBigDecimal("amount")).max(BigDecimal.ZERO));
                    blueItem.set("itemremainrednum", blueItem.getBigDecimal("itemremainrednum")
                            .add(redItem.getBigDecimal("num")).max(BigDecimal.ZERO));
                    blueItem.set("itemremainredtax", blueItem.getBigDecimal("itemremainredtax")
                            .add(redItem.getBigDecimal("tax")).max(BigDecimal.ZERO));
                }
            }
        }
        // A remaining amount of zero or less marks the blue invoice as fully red-flushed, and
        // anything above zero as partly. For example, 1000 - 300 gives 700 and PART_RED, while
        // 1000 - 1000 gives 0 and RED.
        blue.set("invoicestatus", remain.signum() <= 0 ? InvoiceStatus.RED : InvoiceStatus.PART_RED);
        ImcSaveServiceHelper.save(blue);
    }
}
