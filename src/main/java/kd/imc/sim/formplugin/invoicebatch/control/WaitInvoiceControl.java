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
            if (!IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"))
                    || !InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                continue;
            }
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
}
