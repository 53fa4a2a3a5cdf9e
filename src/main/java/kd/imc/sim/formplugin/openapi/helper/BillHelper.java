/*
 * Resolves a bill number to the full invoice records it produced, merging two sources: invoices
 * linked to matching invoicing-request bills through the bill/invoice relation, and invoices that
 * carry the bill number themselves. An optional organization code narrows each query, including
 * the final load. An empty result raises MsgException rather than returning an empty list.
 */
package kd.imc.sim.formplugin.openapi.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 开放接口按单据取发票
 */
public class BillHelper {

    /**
     * 单据编号下的发票：开票申请单（sim_original_bill）经单据发票关系关联的发票，以及以该单据编号开具的发票；
     * 传入组织编码时只取该组织的。没有发票时抛出 MsgException。
     */
    public static List<DynamicObject> getInvoiceListByBillNo(String billNo, String orgCode) {
        // When orgCode is blank this stays null and is passed as it is in the filter arrays below.
        QFilter orgFilter = StringUtils.isBlank(orgCode) ? null : new QFilter("orgid.number", "=", orgCode);
        // The LinkedHashSet drops an invoice reached both through the relation and by its own bill
        // number, and keeps first-seen order for the id list.
        Set<Object> invoiceIds = new LinkedHashSet<>();
        QFilter billFilter = new QFilter("billno", "=", billNo);
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "id",
                new QFilter[]{billFilter, orgFilter});
        List<Object> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
        }
        // The relation lookup runs only when at least one request bill matched.
        if (!billIds.isEmpty()) {
            DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "tbillid,ttable",
                    new QFilter("sbillid", "in", billIds).and("ttable", "=", "sim_vatinvoice").toArray());
            for (DynamicObject relation : relations) {
                invoiceIds.add(relation.getLong("tbillid"));
            }
        }
        for (DynamicObject invoice : BusinessDataServiceHelper.load("sim_vatinvoice", "id",
                new QFilter[]{new QFilter("billno", "=", billNo), orgFilter})) {
            invoiceIds.add(invoice.getLong("id"));
        }
        if (invoiceIds.isEmpty()) {
            throw new MsgException(String.format(ResManager.loadKDString("单据编号“%s”未找到对应的发票。",
                    "BillHelper_0", "imc-sim-webapi"), billNo));
        }
        // The collected ids are loaded again with every property of sim_vatinvoice and with the
        // org filter applied once more, so callers get complete invoice objects.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(invoiceIds)), orgFilter});
        List<DynamicObject> list = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            list.add(invoice);
        }
        return list;
    }
}
