package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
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

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单拆分为待开发票：按拆分规则（bdm_inv_split_rule_strate 的 maxrows 每张发票最多行数、limitamount
 * 每张发票不含税金额上限，0 或为空不限）按明细顺序装票，装入一行会超限时另起一张；没有规则时整单一张。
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
        int maxRows = rule == null ? 0 : rule.getInt("maxrows");
        BigDecimal limitAmount = rule == null ? BigDecimal.ZERO : rule.getBigDecimal("limitamount");
        List<List<DynamicObject>> groups = new ArrayList<>();
        List<DynamicObject> current = new ArrayList<>();
        BigDecimal currentAmount = BigDecimal.ZERO;
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            BigDecimal amount = item.getBigDecimal("amount");
            boolean rowsFull = maxRows > 0 && current.size() >= maxRows;
            boolean amountFull = limitAmount.signum() > 0 && currentAmount.add(amount).abs().compareTo(limitAmount) > 0;
            if (!current.isEmpty() && (rowsFull || amountFull)) {
                groups.add(current);
                current = new ArrayList<>();
                currentAmount = BigDecimal.ZERO;
            }
            current.add(item);
            currentAmount = currentAmount.add(amount);
        }
        if (!current.isEmpty()) {
            groups.add(current);
        }
        String billNo = bill.getString("billno");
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
            item.set("seq", items.size());
            amount = amount.add(billItem.getBigDecimal("amount"));
            tax = tax.add(billItem.getBigDecimal("tax"));
        }
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", amount.add(tax));
        invoice.set("itemcount", items.size());
        return invoice;
    }
}
