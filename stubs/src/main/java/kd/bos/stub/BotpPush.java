// Stand-in for the host platform's push-and-save (BOTP) of bill-center records: the conversion rule
// that the application configures on the host maps a bill-center record (sim_isomerism_bill_data)
// and its not yet pushed invoicable rows to an application bill (sim_original_bill), saves it, marks
// the rows and the record pushed and records the link that BFTrackerServiceHelper reads.
package kd.bos.stub;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public final class BotpPush {
    private BotpPush() {
    }

    public static void register() {
        OperationServiceHelper.register("pushandsave", "sim_isomerism_bill_data", BotpPush::pushAndSave);
    }

    private static OperationResult pushAndSave(String entityName, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject given : records) {
            DynamicObject record = DataStore.get(entityName, given.getPkValue());
            if (record == null) {
                result.addError("下推失败：账单“" + given.getString("billno") + "”不存在。");
                continue;
            }
            DynamicObject bill = convert(record);
            if (bill.getDynamicObjectCollection("sim_original_bill_item").isEmpty()) {
                result.addError("下推失败：账单“" + record.getString("billno") + "”没有可下推的明细。");
                continue;
            }
            DataStore.save(bill);
            for (DynamicObject row : record.getDynamicObjectCollection("sim_isomerism_item_data")) {
                if (pushable(row)) {
                    row.set("rowpushstatus", "1");
                }
            }
            record.set("pushstatus", "2");
            DataStore.save(record);
            DynamicObject link = new DynamicObject(new DynamicObjectType("botp_bill_link"));
            link.set("sentity", entityName);
            link.set("sbillid", record.getPkValue());
            link.set("tentity", "sim_original_bill");
            link.set("tbillid", bill.getPkValue());
            DataStore.save(link);
            result.getSuccessPkIds().add(record.getPkValue());
        }
        return result;
    }

    private static boolean pushable(DynamicObject row) {
        return "1".equals(row.getString("invoicable_switch")) && !"1".equals(row.getString("rowpushstatus"));
    }

    private static DynamicObject convert(DynamicObject record) {
        DynamicObject bill = new DynamicObject(new DynamicObjectType("sim_original_bill"));
        DynamicObject org = record.getDynamicObject("org");
        DynamicObject enterprise = org == null ? null : org.getDynamicObject("epinfo");
        bill.set("billno", record.getString("billno"));
        bill.set("sourcebillno", record.getString("billno"));
        bill.set("orgid", org);
        bill.set("taxorg", org);
        if (enterprise != null) {
            bill.set("salertaxno", enterprise.getString("number"));
            bill.set("salername", enterprise.getString("name"));
            bill.set("drawer", enterprise.getString("drawer"));
            bill.set("payee", enterprise.getString("payee"));
            bill.set("reviewer", enterprise.getString("reviewer"));
        }
        bill.set("buyername", record.getString("buyer_name"));
        bill.set("buyertaxno", record.getString("buyer_taxno"));
        bill.set("buyeraddr", record.getString("buyer_address"));
        bill.set("buyerbank", record.getString("buyer_bank"));
        bill.set("buyerphone", record.getString("buyer_phone"));
        bill.set("buyeremail", record.getString("buyer_email"));
        bill.set("invoicetype", record.getString("invoice_type"));
        bill.set("systemsource", record.getString("system_code"));
        bill.set("sourcesys", record.getString("system_code"));
        bill.set("specialtype", "00");
        bill.set("billproperties", 1);
        bill.set("isinclusive", 1);
        bill.set("billdate", new Date());
        bill.set("createdate", new Date());
        bill.set("validstate", "0");
        bill.set("confirmstate", "0");
        bill.set("billstatus", "C");
        bill.set("comprehensivestatus", "01");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject row : record.getDynamicObjectCollection("sim_isomerism_item_data")) {
            if (!pushable(row)) {
                continue;
            }
            BigDecimal taxAmount = row.getBigDecimal("amount");
            BigDecimal rate = row.getBigDecimal("tax_rate");
            BigDecimal itemAmount = taxAmount.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
            DynamicObject item = items.addNew();
            item.set("goodsname", row.getString("product_name"));
            item.set("goodsnumber", row.getString("product_code"));
            item.set("specification", row.getString("specification"));
            item.set("unit", row.getString("product_unit"));
            item.set("num", row.get("quantity"));
            item.set("unitprice", row.get("price"));
            item.set("taxrate", row.getString("tax_rate"));
            item.set("amount", itemAmount);
            item.set("tax", taxAmount.subtract(itemAmount));
            item.set("taxamount", taxAmount);
            item.set("remainvalidamount", taxAmount);
            item.set("rowtype", 0);
            item.set("sourceentryid", row.getPkValue());
            amount = amount.add(itemAmount);
            tax = tax.add(taxAmount.subtract(itemAmount));
        }
        bill.set("invoiceamount", amount);
        bill.set("totaltax", tax);
        bill.set("totalamount", amount.add(tax));
        bill.set("surplusamount", amount);
        bill.set("surplustax", tax);
        bill.set("itemcount", items.size());
        return bill;
    }
}
