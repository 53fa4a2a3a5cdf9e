/*
 * Turns one invoicing application bill into pending VAT invoices that are not saved. splitBill
 * first passes every bill detail through limitParts, which cuts any row whose absolute untaxed
 * amount exceeds the rule limit into pieces built by part. It then packs the resulting rows, in
 * order, into groups capped by row count and by amount. buildInvoice turns each group into one
 * invoice by copying the HEAD_FIELDS header and the listed detail fields, numbering the rows and
 * summing the totals. With no rule both caps are off, so the whole bill becomes one invoice.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单拆分为待开发票：按拆分规则（bdm_inv_split_rule_strate 的 maxrows 每张发票最多行数、limitamount
 * 每张发票不含税金额上限，0 或为空不限）按明细顺序装票，装入一行会超限时另起一张，超过上限的一行拆为多行；
 * 没有规则时整单一张。
 * 发票不保存。
 */
public class BillSplitHelper {

    /** 发票表头取自单据的字段：单据字段 -> 发票字段 */
    private static final String[][] HEAD_FIELDS = {
            {"orgid", "orgid"}, {"salertaxno", "salertaxno"}, {"salername", "salername"}, {"saleraddr", "saleraddr"},
            {"salerbank", "salerbank"}, {"buyername", "buyername"}, {"buyertaxno", "buyertaxno"},
            {"buyeraddr", "buyeraddr"}, {"buyerbank", "buyerbank"}, {"buyerphone", "buyerphone"},
            {"buyeremail", "buyeremail"}, {"buyerproperty", "buyerproperty"}, {"invoicetype", "invoicetype"},
            {"specialtype", "specialtype"}, {"drawer", "drawer"}, {"payee", "payee"}, {"reviewer", "reviewer"},
            {"invoiceremark", "remark"}, {"crosscitysign", "crosscitysign"}, {"simpleaddress", "simpleaddress"},
            {"detailaddress", "detailaddress"}, {"showbuyerbank", "showbuyerbank"}, {"showsalerbank", "showsalerbank"},
            {"showbuyeraddresstel", "showbuyeraddresstel"}, {"showsaleraddresstel", "showsaleraddresstel"},
            {"systemsource", "systemsource"}};

    public static SplitResponseDTO splitBill(SplitRequestDTO request, String jqbh) {
        DynamicObject bill = request.getBill();
        DynamicObject rule = request.getRuleObj();
        // A null rule gives maxRows 0 and limit 0, which the checks below treat as no row cap and
        // no amount cap.
        int maxRows = rule == null ? 0 : rule.getInt("maxrows");
        BigDecimal limitAmount = rule == null ? BigDecimal.ZERO : rule.getBigDecimal("limitamount");
        List<List<DynamicObject>> groups = new ArrayList<>();
        List<DynamicObject> current = new ArrayList<>();
        BigDecimal currentAmount = BigDecimal.ZERO;
        List<DynamicObject> billItems = new ArrayList<>();
        // Oversized rows are cut before packing, so each row already fits under the limit by
        // itself and the packing loop never has to cut one.
        for (DynamicObject billItem : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            billItems.addAll(limitParts(billItem, limitAmount));
        }
        for (DynamicObject item : billItems) {
            BigDecimal amount = item.getBigDecimal("amount");
            // Example with maxRows 2 and limit 100: rows of 60, 50 and 30 give 60, then 60+50=110
            // over 100, so a new group starts with 50; 50+30=80 fits and that group holds only 1
            // row, so 30 joins it, giving groups [60] and [50, 30].
            boolean rowsFull = maxRows > 0 && current.size() >= maxRows;
            // The amount test takes the absolute value of the running sum, so positive and
            // negative rows in one group offset each other.
            boolean amountFull = limitAmount.signum() > 0 && currentAmount.add(amount).abs().compareTo(limitAmount) > 0;
            // A row always goes into an empty group, so every group holds at least one row.
            if (!current.isEmpty() && (rowsFull || amountFull)) {
                groups.add(current);
                current = new ArrayList<>();
                currentAmount = BigDecimal.ZERO;
            }
            current.add(item);
            currentAmount = currentAmount.add(amount);
        }
        // Flushes the last open group; a bill with no details leaves groups empty, and the
        // response then holds no invoices.
        if (!current.isEmpty()) {
            groups.add(current);
        }
        String billNo = bill.getString("billno");
        // When the request's bill number map holds this bill's number, the mapped value is written
        // on every invoice of the bill.
        if (request.getBillNoMap() != null && request.getBillNoMap().containsKey(billNo)) {
            billNo = request.getBillNoMap().get(billNo);
        }
        List<DynamicObject> invoices = new ArrayList<>(groups.size());
        for (List<DynamicObject> group : groups) {
            invoices.add(buildInvoice(bill, group, billNo, jqbh));
        }
        SplitResponseDTO response = new SplitResponseDTO();
        response.setInvoices(invoices);
        return response;
    }

    /**
     * 不含税金额超过限额的明细拆为多行，每行不超过限额：税额按金额比例、数量按单价算，余下的归最后一行
     */
    private static List<DynamicObject> limitParts(DynamicObject item, BigDecimal limitAmount) {
        List<DynamicObject> parts = new ArrayList<>();
        DynamicObject left = item;
        // Example with limit 100: amount 250 and tax 25 give a first part of 100 with tax
        // 25×100/250=10.00, leaving 150 and 15; the next part is 100 with tax 15×100/150=10.00,
        // leaving a last row of 50 with tax 5.
        while (limitAmount.signum() > 0 && left.getBigDecimal("amount").abs().compareTo(limitAmount) > 0) {
            BigDecimal amount = left.getBigDecimal("amount");
            // A negative row is cut into parts of -100, so every part keeps the sign of the row it
            // came from.
            BigDecimal partAmount = amount.signum() < 0 ? limitAmount.negate() : limitAmount;
            BigDecimal partTax = left.getBigDecimal("tax").multiply(partAmount).divide(amount, 2, RoundingMode.HALF_UP);
            BigDecimal price = left.getBigDecimal("unitprice");
            // With a zero unit price no part quantity is computed and part leaves num as the copy
            // gives it; otherwise each part's quantity comes from UnitPriceHelper.calcNum and the
            // remainder takes num minus that.
            BigDecimal partNum = price.signum() == 0 ? null : UnitPriceHelper.calcNum(partAmount, price);
            parts.add(part(left, partAmount, partTax, partNum));
            // The loop sets values only on new objects from part and never on the caller's item;
            // when no cut is needed, the item itself is the single element returned.
            left = part(left, amount.subtract(partAmount), left.getBigDecimal("tax").subtract(partTax),
                    partNum == null ? null : left.getBigDecimal("num").subtract(partNum));
        }
        parts.add(left);
        return parts;
    }

    /**
     * Fills a new object of the same type through DynamicObjectUtil.copyDynamicObject, then
     * overrides amount and tax and sets taxamount to their sum; num is set only when one is given.
     */
    private static DynamicObject part(DynamicObject item, BigDecimal amount, BigDecimal tax, BigDecimal num) {
        DynamicObject part = new DynamicObject(item.getDynamicObjectType());
        DynamicObjectUtil.copyDynamicObject(item, part);
        part.set("amount", amount);
        part.set("tax", tax);
        part.set("taxamount", amount.add(tax));
        if (num != null) {
            part.set("num", num);
        }
        return part;
    }

    /**
     * The header comes from the bill through HEAD_FIELDS, with the bill's invoiceremark going to
     * remark; a blank batchbelong falls back to the bill's own billno, not the mapped number.
     */
    private static DynamicObject buildInvoice(DynamicObject bill, List<DynamicObject> billItems, String billNo, String jqbh) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String[] field : HEAD_FIELDS) {
            invoice.set(field[1], bill.get(field[0]));
        }
        invoice.set("billno", billNo);
        invoice.set("jqbh", jqbh);
        invoice.set("batchbelong", StringUtils.isNotBlank(bill.getString("batchbelong"))
                ? bill.getString("batchbelong") : bill.getString("billno"));
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("createtime", new Date());
        // Each invoice gets every estatesales row of the bill, so a bill split into three invoices
        // repeats them on all three.
        for (DynamicObject estate : bill.getDynamicObjectCollection("estatesales")) {
            DynamicObjectUtil.copyDynamicObject(estate, invoice.getDynamicObjectCollection("estatesales").addNew());
        }
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject billItem : billItems) {
            DynamicObject item = items.addNew();
            for (String field : new String[]{"goodscode", "goodsname", "specification", "unit", "num", "unitprice",
                    "taxunitprice", "amount", "taxrate", "tax", "taxamount", "rowtype", "taxpremark", "zzstsgl"}) {
                item.set(field, billItem.get(field));
            }
            // seq is read after addNew, so rows are numbered from 1.
            item.set("seq", items.size());
            amount = amount.add(billItem.getBigDecimal("amount"));
            tax = tax.add(billItem.getBigDecimal("tax"));
        }
        // totalamount is the summed amount plus the summed tax of the group's rows, not a sum of
        // the rows' taxamount.
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", amount.add(tax));
        invoice.set("itemcount", items.size());
        return invoice;
    }
}
