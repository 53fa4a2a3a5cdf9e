/*
 * Decides which pending invoices can be issued again. checkAllEInvoiceIssue keeps only failed
 * invoices of a fully electronic type that also pass InvoiceCheckService.checkParams, and returns
 * their id, billno and orderno as JSON rows. getIssuedInvoiceList makes one platform call per
 * invoice, sending the seller tax number and the order number, to learn whether the invoice was in
 * fact issued there.
 */
package kd.imc.sim.formplugin.invoicebatch.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.service.InvoiceCheckService;

import org.apache.commons.lang3.StringUtils;

/**
 * 待开票发票的开具控制
 */
public class WaitInvoiceControl {

    /** 数电待开票重新开具时需要的字段 */
    public static final String checkAllEIssueField = "id,billno,orderno,systemsource,issuestatus,invoicestatus,invoicetype,"
            + "orgid,salertaxno,salername,buyertaxno,buyername,buyerphone,buyeremail,drawer,account,invoiceamount,"
            + "totaltax,totalamount,specialtype,items";

    /**
     * 数电待开票能否按原数据重新开具：开具失败、数电发票类型、票面校验通过的发票可以重新开具。
     *
     * @return 可重新开具的发票（id、billno、orderno）
     */
    public JSONArray checkAllEInvoiceIssue(DynamicObject[] invoices) {
        JSONArray canIssue = new JSONArray();
        for (DynamicObject invoice : invoices) {
            // Both conditions must hold: an invoice whose status is not failed, or whose type is
            // not fully electronic, is skipped before the parameter check.
            if (!IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"))
                    || !InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                continue;
            }
            // Non-empty text from checkParams counts as a failed check; such invoices are left out
            // of the result without any reason given.
            if (StringUtils.isNotEmpty(InvoiceCheckService.checkParams(invoice, true, false))) {
                continue;
            }
            JSONObject row = new JSONObject();
            row.put("id", invoice.getPkValue());
            row.put("billno", invoice.getString("billno"));
            row.put("orderno", invoice.getString("orderno"));
            canIssue.add(row);
        }
        return canIssue;
    }

    /**
     * 开票失败的待开发票在开票平台上是否其实已开具：按税号、订单号向平台查询，answers 已开具的发票
     * （fplsh 订单号、fpdm 发票代码、fphm 发票号码、issueChannel 开票通道、description 说明）；平台拒绝时抛出 KDBizException。
     */
    public java.util.List<JSONObject> getIssuedInvoiceList(DynamicObject[] invoices) {
        // The capacity is the input count, which is the most the list can hold, since each invoice
        // adds at most one entry.
        java.util.List<JSONObject> issued = new java.util.ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            JSONObject request = new JSONObject();
            request.put("taxNo", invoice.getString("salertaxno"));
            request.put("orderNo", invoice.getString("orderno"));
            JSONObject answer = kd.imc.bdm.common.helper.AllEleServiceHelper.callPlatform("invoice/query-by-orderno", request);
            // The first refused call throws, which discards the results gathered for earlier
            // invoices and leaves later invoices unqueried.
            if (!kd.imc.bdm.common.helper.AllEleServiceHelper.isSuccess(answer)) {
                throw new kd.bos.exception.KDBizException(answer.getString("message"));
            }
            JSONObject data = answer.getJSONObject("data");
            // Only an answer with a non-blank fphm counts as issued; a missing data block or a
            // blank number leaves that invoice out.
            if (data != null && StringUtils.isNotBlank(data.getString("fphm"))) {
                issued.add(data);
            }
        }
        return issued;
    }
}
