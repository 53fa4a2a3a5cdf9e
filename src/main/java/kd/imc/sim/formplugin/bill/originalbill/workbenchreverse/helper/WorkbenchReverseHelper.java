/*
 * Builds unsaved bill objects for the invoicing workbench. One path makes a reverse bill from an
 * original bill plus one of its issued invoices; the other makes a reissue bill from a reverse
 * bill supplied as JSON. Both use NOT_COPIED to decide which header fields are inherited, and both
 * finish with setAmounts, which writes totals, balances, initial states and dates after the lines
 * are built. overrideJson2Dynamic separately writes a fixed set of request fields onto a bill.
 * Nothing here saves; the objects are returned to the caller.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票工作台的逆向单据：按已开发票生成红字单据（billsourcetype B）或作废单据（C），按逆向单据生成重开单据（D）
 */
public class WorkbenchReverseHelper {

    /**
     * Header entity name; BILL_ITEM is both the item entity name and the name of the item
     * collection on the header.
     */
    private static final String BILL = "sim_original_bill";

    private static final String BILL_ITEM = "sim_original_bill_item";

    /** 逆向单、重开单不从原单据带过来的字段（编号、状态、金额和发票信息） */
    private static final Set<String> NOT_COPIED = new HashSet<>(Arrays.asList("id", "billno", "billsourcetype",
            "validstate", "confirmstate", "billstatus", "comprehensivestatus", "invoicecode", "invoiceno",
            "blueinvoicecode", "blueinvoiceno", "redreason", "infocode", "applicant", "abolishreason",
            "surplusamount", "surplustax", "mainissuedamount", "mainissuedtax", "invoiceamount", "totaltax",
            "totalamount", "billproperties", "issuefailreason", "originbillseq", "createdate", "billdate",
            "orgid", "taxorg", BILL_ITEM));

    /** 请求字段到单据字段 */
    private static final Map<String, String> REQUEST_FIELDS = new LinkedHashMap<>();

    static {
        // The keys are request names and the values are bill field names, for example
        // buyerTaxpayerId maps to buyertaxno. Every value is distinct, so the order of entries
        // does not change the result. redreason, applicant, infocode and abolishreason are also in
        // NOT_COPIED, so on a reverse bill they can only come from the request.
        REQUEST_FIELDS.put("redReason", "redreason");
        REQUEST_FIELDS.put("applicant", "applicant");
        REQUEST_FIELDS.put("infoCode", "infocode");
        REQUEST_FIELDS.put("abolishReason", "abolishreason");
        REQUEST_FIELDS.put("invoiceRemark", "invoiceremark");
        REQUEST_FIELDS.put("buyerName", "buyername");
        REQUEST_FIELDS.put("buyerTaxpayerId", "buyertaxno");
        REQUEST_FIELDS.put("buyerAddress", "buyeraddr");
        REQUEST_FIELDS.put("buyerBank", "buyerbank");
        REQUEST_FIELDS.put("buyerEmail", "buyeremail");
        REQUEST_FIELDS.put("buyerPhone", "buyerphone");
    }

    /**
     * 按原单据和其已开发票生成逆向单据：表头取原单据，票面与明细取发票；红字单据（bill_red）为发票剩余可红冲的
     * 数量、金额、税额取负、记原蓝票，作废单据（bill_invalid）金额同发票、记待作废的发票代码号码
     */
    public static DynamicObject createReverseBill(DynamicObject bill, DynamicObject invoice, String reverseType) {
        // Any reverseType other than bill_red, including null, builds an invalidation bill.
        boolean isRed = "bill_red".equals(reverseType);
        DynamicObject reverseBill = BusinessDataServiceHelper.newDynamicObject(BILL);
        // copyHead skips the NOT_COPIED fields. orgid and taxorg are among them, so they are set
        // next directly from the original bill's values.
        copyHead(bill, reverseBill);
        reverseBill.set("orgid", bill.get("orgid"));
        reverseBill.set("taxorg", bill.get("taxorg"));
        // The number is a two-letter prefix plus UUID.next(): HZ for red, ZF for invalidation. The
        // reissue path uses CK.
        reverseBill.set("billno", (isRed ? "HZ" : "ZF") + UUID.next());
        reverseBill.set("billsourcetype", isRed ? "B" : "C");
        reverseBill.set("invoicetype", invoice.getString("invoicetype"));
        reverseBill.set("jqbh", invoice.getString("jqbh"));
        // A red bill records the invoice as its blue source and leaves its own invoicecode and
        // invoiceno unset. An invalidation bill stores them as the invoice to be voided.
        if (isRed) {
            reverseBill.set("blueinvoicecode", invoice.getString("invoicecode"));
            reverseBill.set("blueinvoiceno", invoice.getString("invoiceno"));
        } else {
            reverseBill.set("invoicecode", invoice.getString("invoicecode"));
            reverseBill.set("invoiceno", invoice.getString("invoiceno"));
        }
        // sign is -1 for red and +1 for invalidation. Every quantity and money value below is
        // multiplied by it.
        BigDecimal sign = isRed ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        DynamicObjectCollection items = reverseBill.getDynamicObjectCollection(BILL_ITEM);
        // One bill line per invoice line, in invoice order. On the invoice the collection is named
        // items, not BILL_ITEM.
        for (DynamicObject invoiceItem : invoice.getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            // These descriptive fields, including unit prices and tax rate, are copied unchanged.
            // Only the quantity and money fields below depend on the reverse type.
            for (String field : new String[]{"goodscode", "goodsname", "specification", "unit", "taxrate", "rowtype",
                    "unitprice", "taxunitprice", "taxpremark", "zzstsgl"}) {
                item.set(field, invoiceItem.get(field));
            }
            // A red line takes what is still left to reverse on the invoice line and negates it.
            // For example, itemremainrednum 3, itemremainredamount 300 and itemremainredtax 39
            // become num -3, amount -300 and tax -39. An invalidation line copies num, amount and
            // tax as they are.
            item.set("num", invoiceItem.getBigDecimal(isRed ? "itemremainrednum" : "num").multiply(sign));
            item.set("amount", invoiceItem.getBigDecimal(isRed ? "itemremainredamount" : "amount").multiply(sign));
            item.set("tax", invoiceItem.getBigDecimal(isRed ? "itemremainredtax" : "tax").multiply(sign));
            // taxamount is recomputed from the signed amount and tax rather than copied, so the
            // example line gets -339.
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
        }
        // Header totals come from the invoice header, not from adding up the lines:
        // remainredamount and remainredtax for red, invoiceamount and totaltax for invalidation,
        // each times sign.
        setAmounts(reverseBill, invoice.getBigDecimal(isRed ? "remainredamount" : "invoiceamount").multiply(sign),
                invoice.getBigDecimal(isRed ? "remainredtax" : "totaltax").multiply(sign));
        // -1 for red and 1 for invalidation. The reissue path always writes 1.
        reverseBill.set("billproperties", isRed ? -1 : 1);
        // Equals the number of invoice lines, since exactly one line was added for each.
        reverseBill.set("itemcount", items.size());
        return reverseBill;
    }

    /**
     * 按逆向单据生成重开的蓝字单据：表头同逆向单据，红字单据的负数明细转为正数
     */
    public static DynamicObject createReIssueBill(JSONObject reverseBillJson, boolean isRedFlush) {
        DynamicObject reIssueBill = BusinessDataServiceHelper.newDynamicObject(BILL);
        // Copies each top-level JSON entry whose key is not in NOT_COPIED. Nested objects and
        // arrays are skipped, so reference fields and the item array are not written as raw JSON;
        // they are rebuilt below.
        for (Map.Entry<String, Object> e : reverseBillJson.entrySet()) {
            if (!NOT_COPIED.contains(e.getKey()) && !(e.getValue() instanceof JSONObject)
                    && !(e.getValue() instanceof JSONArray)) {
                reIssueBill.set(e.getKey(), e.getValue());
            }
        }
        // orgid and taxorg may arrive as a nested object with an id or as a bare key. reference
        // resolves either form to a loaded bdm_org, or to null when the value is absent.
        reIssueBill.set("orgid", reference("bdm_org", reverseBillJson.get("orgid")));
        reIssueBill.set("taxorg", reference("bdm_org", reverseBillJson.get("taxorg")));
        // CK plus UUID.next(), so the reissue bill never reuses the reverse bill's HZ or ZF
        // number.
        reIssueBill.set("billno", "CK" + UUID.next());
        reIssueBill.set("billsourcetype", "D");
        // With isRedFlush the sign is -1, so a red reverse bill's negative values turn positive,
        // for example a line amount of -300 becomes 300. Otherwise the values keep their sign.
        BigDecimal sign = isRedFlush ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        DynamicObjectCollection items = reIssueBill.getDynamicObjectCollection(BILL_ITEM);
        JSONArray reverseItems = reverseBillJson.getJSONArray(BILL_ITEM);
        // A missing item array gives a bill with no lines and itemcount 0, not an exception.
        for (int i = 0; reverseItems != null && i < reverseItems.size(); i++) {
            JSONObject reverseItem = reverseItems.getJSONObject(i);
            DynamicObject item = items.addNew();
            for (Map.Entry<String, Object> e : reverseItem.entrySet()) {
                // Copies every line field except id, so the reverse line's id is not carried over.
                if (!"id".equals(e.getKey())) {
                    item.set(e.getKey(), e.getValue());
                }
            }
            // Only these four fields are flipped; unit prices and tax rate keep their values.
            for (String field : new String[]{"num", "amount", "tax", "taxamount"}) {
                item.set(field, item.getBigDecimal(field).multiply(sign));
            }
        }
        // Header totals are the JSON header's invoiceamount and totaltax times sign. If either key
        // is missing, fastjson's getBigDecimal returns null and the multiply throws
        // NullPointerException.
        setAmounts(reIssueBill, reverseBillJson.getBigDecimal("invoiceamount").multiply(sign),
                reverseBillJson.getBigDecimal("totaltax").multiply(sign));
        // The reissue bill is always marked 1, whatever the sign of its source.
        reIssueBill.set("billproperties", 1);
        reIssueBill.set("itemcount", items.size());
        return reIssueBill;
    }

    /**
     * 把请求中的字段写到单据：overrideBlank 为 false 时空值不覆盖单据原值
     */
    public static void overrideJson2Dynamic(JSONObject json, DynamicObject bill, boolean overrideBlank) {
        // A null request leaves the bill unchanged.
        if (json == null) {
            return;
        }
        // Walks only the fixed REQUEST_FIELDS map, so request keys outside it are ignored.
        for (Map.Entry<String, String> field : REQUEST_FIELDS.entrySet()) {
            String value = json.getString(field.getKey());
            // With overrideBlank true, every mapped field is written, including null for keys the
            // request lacks. With false, only non-blank values are written, so a blank buyerEmail
            // keeps the bill's existing buyeremail.
            if (overrideBlank || StringUtils.isNotBlank(value)) {
                bill.set(field.getValue(), value);
            }
        }
    }

    /**
     * Copies the source into a fresh bill object first, then moves every value whose key is not in
     * NOT_COPIED onto target. BILL_ITEM is in NOT_COPIED, so no lines come across.
     */
    private static void copyHead(DynamicObject source, DynamicObject target) {
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject(BILL);
        DynamicObjectUtil.copyDynamicObject(source, head);
        for (Map.Entry<String, Object> e : head.values().entrySet()) {
            if (!NOT_COPIED.contains(e.getKey())) {
                target.set(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Writes the totals and resets the bill to its starting state. totalamount is amount plus tax,
     * the surplus balances start at the full amount and tax, the four state fields get fixed
     * starting codes, and both dates are set to now. For example, amount -300 and tax -39 give
     * totalamount -339 and surplusamount -300.
     */
    private static void setAmounts(DynamicObject bill, BigDecimal amount, BigDecimal tax) {
        bill.set("invoiceamount", amount);
        bill.set("totaltax", tax);
        bill.set("totalamount", amount.add(tax));
        bill.set("surplusamount", amount);
        bill.set("surplustax", tax);
        bill.set("validstate", "0");
        bill.set("confirmstate", "0");
        bill.set("billstatus", "C");
        bill.set("comprehensivestatus", "01");
        bill.set("billdate", new Date());
        bill.set("createdate", new Date());
    }

    /**
     * Accepts a JSON object carrying id or a bare key. A null key returns null without calling
     * loadSingle.
     */
    private static DynamicObject reference(String entity, Object value) {
        Object pk = value instanceof JSONObject ? ((JSONObject) value).get("id") : value;
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
    }
}
