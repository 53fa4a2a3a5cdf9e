/*
 * Builds invoice filters and gathers sim_vatinvoice invoices for business bills, grouped by bill
 * number into OrderDetailVo lists for the open API. For a request by bill numbers, invoices are
 * first found through sim_bill_inv_relation links of the matching sim_original_bill rows. Invoices
 * that carry the bill number directly on sim_vatinvoice are then appended. addInvoice drops
 * repeats with the same code and number, and sortByRequest orders the result as the request listed
 * it. The batch overload follows only the relation links.
 */
package kd.imc.bdm.common.util;

import kd.bos.orm.query.QFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.openapi.FindOrderOpenVo;
import kd.imc.bdm.common.openapi.OrderDetailVo;

/**
 * 发票查询条件
 */
public class InvoiceQueryUtil {

    /**
     * 按发票代码、号码查询发票的条件；代码为空（数电票）时只按号码
     */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        return InvoiceUtils.getInvoiceFilter(invoiceCode, invoiceNo);
    }


    private static final String INVOICE = "sim_vatinvoice";

    /**
     * 按销方税号和逗号分隔的单据编号查询发票，按单据编号分组；没有发票的单据编号不在结果中
     */
    public static Map<String, List<OrderDetailVo>> queryInvoiceDataByBillNosForApi(FindOrderOpenVo vo) {
        List<String> billNos = new ArrayList<>();
        // Blank pieces are dropped and the rest are trimmed, so "A, ,B" requests A and B. A serial
        // number without commas yields a single bill number.
        for (String billNo : vo.getSerialNo().split(",")) {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(billNo)) {
                billNos.add(billNo.trim());
            }
        }
        // Both the bill load and the direct invoice load are limited to this seller tax number.
        QFilter taxFilter = new QFilter("salertaxno", "=", vo.getSellerTaxpayerId());
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "id,billno",
                new QFilter("billno", "in", billNos).and(taxFilter).toArray());
        // Linked invoices come first. Directly matched invoices are then appended to the same
        // lists, or open a new key for a bill that had no links.
        Map<String, List<OrderDetailVo>> result = groupByBill(bills);
        DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE,
                PropertieUtil.getAllPropertiesSplitByComma(INVOICE), new QFilter("billno", "in", billNos)
                        .and(new QFilter("salertaxno", "=", vo.getSellerTaxpayerId())).toArray());
        for (DynamicObject invoice : invoices) {
            // The invoice's own billno field is the grouping key; the filter guarantees it is one
            // of the requested numbers.
            addInvoice(result, invoice.getString("billno"), invoice);
        }
        // Keys follow request order. A bill number requested twice appears once, at its first
        // position, because re-putting a key keeps its place in a LinkedHashMap.
        return sortByRequest(result, billNos);
    }

    /**
     * 按批次号（单据的 batchbelong）查询其单据的发票，按单据编号分组；单据编号不为空时只查该单据
     */
    public static Map<String, List<OrderDetailVo>> queryInvoiceDataByBillNosForApi(String batchNo, String billNo) {
        QFilter filter = new QFilter("batchbelong", "=", batchNo);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(billNo)) {
            filter = filter.and("billno", "=", billNo);
        }
        // No reordering happens here, so the map order follows the order in which the bills are
        // loaded.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "id,billno", filter.toArray());
        return groupByBill(bills);
    }

    /**
     * For each bill, reads its relation rows by sbillid and keeps the target ids whose ttable is
     * blank or sim_vatinvoice. A bill with no such link gets no key. Each bill costs one relation
     * query plus one invoice load.
     */
    private static Map<String, List<OrderDetailVo>> groupByBill(DynamicObject[] bills) {
        Map<String, List<OrderDetailVo>> result = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection relations = QueryServiceHelper.query("sim_bill_inv_relation", "tbillid,ttable",
                    new QFilter("sbillid", "=", bill.getPkValue()).toArray());
            List<Object> invoiceIds = new ArrayList<>(relations.size());
            for (DynamicObject relation : relations) {
                // A blank ttable is treated as pointing at the invoice table.
                if (org.apache.commons.lang3.StringUtils.isBlank(relation.getString("ttable")) || INVOICE.equals(relation.getString("ttable"))) {
                    invoiceIds.add(relation.get("tbillid"));
                }
            }
            if (invoiceIds.isEmpty()) {
                continue;
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE,
                    PropertieUtil.getAllPropertiesSplitByComma(INVOICE), new QFilter("id", "in", invoiceIds).toArray());
            for (DynamicObject invoice : invoices) {
                addInvoice(result, bill.getString("billno"), invoice);
            }
        }
        return result;
    }

    private static void addInvoice(Map<String, List<OrderDetailVo>> result, String billNo, DynamicObject invoice) {
        List<OrderDetailVo> list = result.computeIfAbsent(billNo, k -> new ArrayList<>());
        // A candidate is skipped only when an existing entry has a non-blank number and the same
        // code and number. StringUtils.equals counts two nulls as equal, so code null with number
        // "123" twice keeps only the first. Invoices without a number are always added.
        for (OrderDetailVo vo : list) {
            if (org.apache.commons.lang3.StringUtils.equals(vo.getInvoiceNo(), invoice.getString("invoiceno"))
                    && org.apache.commons.lang3.StringUtils.equals(vo.getInvoiceCode(), invoice.getString("invoicecode"))
                    && org.apache.commons.lang3.StringUtils.isNotBlank(vo.getInvoiceNo())) {
                return;
            }
        }
        list.add(toOrderDetail(invoice));
    }

    private static Map<String, List<OrderDetailVo>> sortByRequest(Map<String, List<OrderDetailVo>> result,
                                                                  List<String> billNos) {
        Map<String, List<OrderDetailVo>> sorted = new LinkedHashMap<>();
        for (String billNo : billNos) {
            // Bills without invoices are absent from result and therefore from the sorted map.
            if (result.containsKey(billNo)) {
                sorted.put(billNo, result.get(billNo));
            }
        }
        return sorted;
    }

    private static OrderDetailVo toOrderDetail(DynamicObject invoice) {
        OrderDetailVo vo = new OrderDetailVo();
        vo.setInvoiceCode(invoice.getString("invoicecode"));
        vo.setInvoiceNo(invoice.getString("invoiceno"));
        vo.setInvoiceType(invoice.getString("invoicetype"));
        // A null issuetime leaves the date unset. A new SimpleDateFormat is made per call because
        // the class is not thread-safe; it formats in the JVM default time zone.
        if (invoice.getDate("issuetime") != null) {
            vo.setInvoiceDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(invoice.getDate("issuetime")));
        }
        vo.setInvoiceAmount(invoice.getBigDecimal("invoiceamount"));
        vo.setTotalTaxAmount(invoice.getBigDecimal("totaltax"));
        vo.setTotalAmount(invoice.getBigDecimal("totalamount"));
        vo.setBuyerName(invoice.getString("buyername"));
        vo.setBuyerTaxpayerId(invoice.getString("buyertaxno"));
        vo.setSellerTaxpayerId(invoice.getString("salertaxno"));
        vo.setInvoiceStatus(invoice.getString("invoicestatus"));
        vo.setIssueStatus(invoice.getString("issuestatus"));
        return vo;
    }
}
