/*
 * Issues pending invoices from invoicing application bills. issueInvoice drops bills that have
 * nothing left or are already in progress, then groups the rest by mergeKey or by primary key.
 * buildInvoice makes one sim_vatinvoice per group from its bills' header and detail rows, and can
 * merge alike rows through itemKey. The invoices are then saved, one sim_bill_inv_relation is
 * saved per bill, the bills are marked in progress and the invoices go to the message queue. Last,
 * writeBackBills reloads each invoice and copies its issue result onto its bills, using the same
 * invoice-to-bills map that links every step.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单开票：按合并规则把单据生成待开发票（sim_vatinvoice），记下单据与发票的关系（sim_bill_inv_relation），
 * 提交开票队列，再按发票的开具结果回写单据
 */
public class IssueInvoiceControlHelper {

    /** 发票表头取自单据的字段：单据字段 -> 发票字段 */
    private static final String[][] HEAD_FIELDS = {
            {"orgid", "orgid"}, {"salertaxno", "salertaxno"}, {"salername", "salername"}, {"saleraddr", "saleraddr"},
            {"salerbank", "salerbank"}, {"buyername", "buyername"}, {"buyertaxno", "buyertaxno"},
            {"buyeraddr", "buyeraddr"}, {"buyerbank", "buyerbank"}, {"buyerphone", "buyerphone"},
            {"buyeremail", "buyeremail"}, {"buyerproperty", "buyerproperty"}, {"invoicetype", "invoicetype"},
            {"specialtype", "specialtype"}, {"iselepaper", "iselepaper"}, {"jqbh", "jqbh"}, {"terminalno", "terminalno"},
            {"drawer", "drawer"}, {"payee", "payee"}, {"reviewer", "reviewer"}, {"infocode", "infocode"},
            {"redreason", "redreason"}, {"blueinvoicecode", "originalinvoicecode"},
            {"blueinvoiceno", "originalinvoiceno"}, {"systemsource", "systemsource"}, {"taxationstyle", "taxedtype"},
            {"etaxaccount", "account"}, {"batchbelong", "batchbelong"}};

    /** 发票明细取自单据明细的字段（同名） */
    private static final String[] ITEM_FIELDS = {"goodscode", "goodsname", "specification", "unit", "taxrate", "rowtype",
            "taxpremark", "zzstsgl", "zerotaxmark", "unitprice", "taxunitprice", "num"};

    /** 合并单据时须相同的单据字段 */
    private static final String[] MERGE_KEYS = {"orgid", "salertaxno", "buyername", "buyertaxno", "invoicetype",
            "specialtype", "jqbh", "billproperties", "blueinvoiceno", "infocode"};

    /** 合并明细时须相同的明细字段 */
    private static final String[] ITEM_MERGE_KEYS = {"goodscode", "goodsname", "specification", "unit", "taxrate",
            "unitprice", "taxpremark", "zzstsgl"};

    /**
     * Overload with no issue source; it passes null for it.
     */
    public static void issueInvoice(DynamicObject[] bills, Integer issueType, boolean isMergeBill,
                                    boolean isMergeBillDetail) {
        issueInvoice(bills, issueType, isMergeBill, isMergeBillDetail, null);
    }

    /**
     * @param bills             开票申请单（含明细），有剩余金额且不在开票中的才开
     * @param issueType         开票类型（1 开具）
     * @param isMergeBill       购销方、票种、设备、原蓝票等相同的单据合并为一张发票
     * @param isMergeBillDetail 同一发票中商品、规格、单位、税率、单价相同的正常行明细合并
     * @param issueSource       开票来源（可为空）
     */
    public static void issueInvoice(DynamicObject[] bills, Integer issueType, boolean isMergeBill,
                                    boolean isMergeBillDetail, String issueSource) {
        // 单据按剩余金额只开一次：没有剩余金额或已在开票中（综合状态 02）的不再开
        bills = bills == null ? null : Arrays.stream(bills).filter(bill -> bill.getBigDecimal("surplusamount").signum() != 0
                && !"02".equals(bill.getString("comprehensivestatus"))).toArray(DynamicObject[]::new);
        // Only a zero remaining amount is excluded, so negative remaining amounts still pass; a
        // null array stays null and, like an empty result, ends the call with nothing saved.
        if (bills == null || bills.length == 0) {
            return;
        }
        // LinkedHashMap keeps groups, and so invoices, in the order in which their first bill
        // appears; without merging, each bill's primary key is its own key, giving one invoice per
        // bill.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            String key = isMergeBill ? mergeKey(bill) : String.valueOf(bill.getPkValue());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        Map<DynamicObject, List<DynamicObject>> invoiceBills = new LinkedHashMap<>();
        for (List<DynamicObject> group : groups.values()) {
            invoiceBills.put(buildInvoice(group, isMergeBillDetail, issueType, issueSource), group);
        }
        // The invoices are saved before the relations are built, and each relation reads its
        // invoice's primary key and orderno.
        DynamicObject[] invoices = invoiceBills.keySet().toArray(new DynamicObject[0]);
        ImcSaveServiceHelper.save(invoices);
        List<DynamicObject> relations = new ArrayList<>();
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : invoiceBills.entrySet()) {
            for (DynamicObject bill : entry.getValue()) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                relation.set("sbillid", bill.getPkValue());
                relation.set("sbillno", bill.getString("billno"));
                relation.set("stable", "sim_original_bill");
                relation.set("tbillid", entry.getKey().getPkValue());
                relation.set("tbillno", entry.getKey().getString("orderno"));
                relation.set("ttable", "sim_vatinvoice");
                relation.set("createtime", new Date());
                relations.add(relation);
                // The bills are marked 02 and saved before queue submission, so a later call that
                // passes the same bills again is stopped by the filter above.
                bill.set("comprehensivestatus", "02");
            }
        }
        ImcSaveServiceHelper.save(relations);
        ImcSaveServiceHelper.update(bills);
        // writeBackBills runs right after submission and reads whatever status the saved invoices
        // hold at that moment; invoices still pending leave their bills at 02.
        IssueInvoiceMqHelper.submitInvoice2MQ(invoices);
        writeBackBills(invoiceBills);
    }

    /**
     * 按发票的开具结果回写单据：开票成功的为已开票（开票状态 2，综合状态 03，剩余金额、税额计入已开金额、税额后为 0），
     * 开票失败的记下失败原因（综合状态 04），仍在开票中的保持处理中（02）
     */
    private static void writeBackBills(Map<DynamicObject, List<DynamicObject>> invoiceBills) {
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : invoiceBills.entrySet()) {
            // Each invoice is reloaded by primary key so that its saved status is read rather than
            // the in-memory object built above; an invoice that no longer loads is skipped.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(entry.getKey().getPkValue(),
                    EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            if (invoice == null) {
                continue;
            }
            String status = invoice.getString("issuestatus");
            for (DynamicObject bill : entry.getValue()) {
                if (IssueStatusEnum.ok.getCode().equals(status)) {
                    bill.set("confirmstate", "2");
                    bill.set("comprehensivestatus", "03");
                    // Example: mainissuedamount 300 with surplusamount 200 becomes 500 with 0; the
                    // tax fields move in the same way.
                    bill.set("mainissuedamount", bill.getBigDecimal("mainissuedamount").add(bill.getBigDecimal("surplusamount")));
                    bill.set("mainissuedtax", bill.getBigDecimal("mainissuedtax").add(bill.getBigDecimal("surplustax")));
                    bill.set("surplusamount", BigDecimal.ZERO);
                    bill.set("surplustax", BigDecimal.ZERO);
                    bill.set("invoiceno", invoice.getString("invoiceno"));
                } else if (IssueStatusEnum.failed.getCode().equals(status)) {
                    bill.set("comprehensivestatus", "04");
                    bill.set("issuefailreason", invoice.getString("failreason"));
                } else {
                    // Any other status leaves the bill out of the update.
                    continue;
                }
                changed.add(bill);
            }
        }
        if (!changed.isEmpty()) {
            ImcSaveServiceHelper.update(changed);
        }
    }

    /**
     * Two bills share a group only when every MERGE_KEYS value reads the same as a string, in the
     * same order.
     */
    private static String mergeKey(DynamicObject bill) {
        StringBuilder key = new StringBuilder();
        for (String field : MERGE_KEYS) {
            key.append(bill.getString(field)).append('|');
        }
        return key.toString();
    }

    /**
     * Uses the same scheme over ITEM_MERGE_KEYS to match detail rows within one invoice.
     */
    private static String itemKey(DynamicObject item) {
        StringBuilder key = new StringBuilder();
        for (String field : ITEM_MERGE_KEYS) {
            key.append(item.getString(field)).append('|');
        }
        return key.toString();
    }

    private static DynamicObject buildInvoice(List<DynamicObject> bills, boolean isMergeBillDetail, Integer issueType,
                                              String issueSource) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String[] field : HEAD_FIELDS) {
            // Header fields come from the first bill of the group; merged bills agree on
            // MERGE_KEYS, but other header values of later bills, such as drawer or buyeremail,
            // are ignored.
            invoice.set(field[1], bills.get(0).get(field[0]));
        }
        List<String> billNos = new ArrayList<>();
        List<String> remarks = new ArrayList<>();
        for (DynamicObject bill : bills) {
            billNos.add(bill.getString("billno"));
            String remark = bill.getString("invoiceremark");
            // Example: three bills with remarks A, A and C give the remark "A C"; blank remarks
            // are dropped, while every bill number goes into the comma-joined billno.
            if (StringUtils.isNotBlank(remark) && !remarks.contains(remark)) {
                remarks.add(remark);
            }
        }
        invoice.set("billno", String.join(",", billNos));
        invoice.set("remark", String.join(" ", remarks));
        invoice.set("orderno", UUID.next());
        // An issue type of 1 is stored as the text "1".
        invoice.set("issuetype", issueType == null ? null : String.valueOf(issueType));
        invoice.set("issuesource", issueSource);
        // 发票来源：开票申请单下推（逆向、重开单据只认这一来源的发票）
        invoice.set("buyertype", "4");
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("createtime", new Date());
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        Map<String, DynamicObject> merged = new LinkedHashMap<>();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        // Totals add up every bill item, merged or not; totalamount sums the rows' taxamount
        // rather than adding amount and tax.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            for (DynamicObject billItem : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                amount = amount.add(billItem.getBigDecimal("amount"));
                tax = tax.add(billItem.getBigDecimal("tax"));
                total = total.add(billItem.getBigDecimal("taxamount"));
                // Rows merge only when detail merging is on and their rowtype is "0"; all other
                // rows get their own invoice row and are never registered as merge targets.
                boolean mergeable = isMergeBillDetail && "0".equals(billItem.getString("rowtype"));
                DynamicObject same = mergeable ? merged.get(itemKey(billItem)) : null;
                // The map spans all bills of the group, so alike rows from different bills fold
                // into the first such row; example: rows of num 2, amount 100 and num 3, amount
                // 150 with equal keys become one row of num 5, amount 250.
                if (same != null) {
                    same.set("num", same.getBigDecimal("num").add(billItem.getBigDecimal("num")));
                    same.set("amount", same.getBigDecimal("amount").add(billItem.getBigDecimal("amount")));
                    same.set("tax", same.getBigDecimal("tax").add(billItem.getBigDecimal("tax")));
                    same.set("taxamount", same.getBigDecimal("taxamount").add(billItem.getBigDecimal("taxamount")));
                    continue;
                }
                DynamicObject item = items.addNew();
                for (String field : ITEM_FIELDS) {
                    item.set(field, billItem.get(field));
                }
                item.set("amount", billItem.getBigDecimal("amount"));
                item.set("tax", billItem.getBigDecimal("tax"));
                item.set("taxamount", billItem.getBigDecimal("taxamount"));
                // seq is read after addNew, so rows count from 1, and rows folded into another
                // take no number.
                item.set("seq", items.size());
                if (mergeable) {
                    merged.put(itemKey(billItem), item);
                }
            }
        }
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", total);
        invoice.set("itemcount", items.size());
        return invoice;
    }
}
