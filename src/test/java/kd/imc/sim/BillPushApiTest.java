/*
 * Drives the bill push interfaces end to end through call from ApiTestSupport, then reads what was
 * persisted from the in-memory DataStore. Each test starts from the bill-push.json fixture loaded
 * by data. It builds request bodies with bill, sends them with push or call, and checks both the
 * JSON reply and the stored sim_original_bill rows that stored finds. Several tests push more than
 * once in a row, so later assertions, such as counts of stored bills or invoices, depend on every
 * earlier push in the same method.
 */
package kd.imc.sim;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** BILL.PUSH and BILL.PUSH.NEW through the web API. */
class BillPushApiTest extends ApiTestSupport {

    /**
     * Seller tax number shared by the new-format bill and by the seeded red confirmation and
     * platform records, so that all of them belong to one seller.
     */
    private static final String SELLER = "91440300MA5TEST01X";

    /**
     * Each test begins by loading bill-push.json; the counts asserted later, such as exactly two
     * stored bills after pushing B1 and B2, rely on this starting point.
     */
    @BeforeEach
    void data() throws Exception {
        load("/bill-push.json");
    }

    /**
     * Builds an old-format bill in which each line string is "name,quantity,price,amount" split on
     * commas, so a name must not contain a comma. Quantity and price go in as JSON strings, while
     * the amount is pasted unquoted, so it must be a valid JSON number such as -113. With no line
     * strings the detail array is present but empty. includeTax 1 marks the amounts as
     * tax-inclusive.
     */
    private static JSONObject bill(String billNo, int includeTax, String... lines) {
        JSONObject bill = JSON.parseObject("{\"orgCode\":\"ORG01\",\"invoiceType\":\"10xdp\",\"pushMatchRules\":\"1\","
                + "\"buyerName\":\"广州示例\",\"buyerTaxpayerId\":\"\"}");
        bill.put("billNo", billNo);
        bill.put("includeTaxFlag", includeTax);
        JSONArray details = new JSONArray();
        for (String line : lines) {
            String[] p = line.split(",");
            details.add(JSON.parseObject("{\"goodsName\":\"" + p[0] + "\",\"quantity\":\"" + p[1] + "\",\"price\":\"" + p[2]
                    + "\",\"amount\":" + p[3] + ",\"lineProperty\":0}"));
        }
        bill.put("billDetail", details);
        return bill;
    }

    /**
     * Sends every given bill as one JSON array under BILL.PUSH; with no arguments it sends an
     * empty array, which the rules test expects to be rejected with 4001.
     */
    private static JSONObject push(Object... bills) throws Exception {
        return call("BILL.PUSH", "KINGDEECLOUD", new JSONArray(java.util.Arrays.asList(bills)));
    }

    /**
     * Returns the first sim_original_bill whose billno matches, or null when there is none; the
     * re-push case checks that a billno keeps a single stored record.
     */
    private static DynamicObject stored(String billNo) {
        List<DynamicObject> found = DataStore.find("sim_original_bill", new QFilter("billno", "=", billNo).toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    void pushTwoBillsAndPushOneAgain() throws Exception {
        // B1 is tax-inclusive: 678 plus 106 is 784, which the assertions below split into an
        // amount of 700 and tax of 84. B2 is tax-exclusive: its line amounts of 100 and 150 give
        // 250, and the stored total of 272 adds their tax on top.
        JSONObject first = push(bill("B1", 1, "办公椅,2,339,678", "软件服务,1,106,106"),
                bill("B2", 0, "办公椅,1,100,100", "软件服务,3,50,150"));
        assertTrue(first.getBooleanValue("success"), first.toJSONString());
        // decodedData holds one billStatusInfo entry per pushed bill, so two bills give two
        // entries.
        assertEquals(2, JSON.parseObject(first.getString("decodedData")).getJSONArray("billStatusInfo").size());
        DynamicObject b1 = stored("B1");
        // title mapping replaced the buyer, goods matching gave the tax codes, amounts split out of the tax-inclusive lines
        assertEquals("广州示例贸易有限公司", b1.getString("buyername"));
        assertEquals("91440101MA5BUYER1Y", b1.getString("buyertaxno"));
        assertEquals("1050201010000000000", b1.getDynamicObjectCollection("sim_original_bill_item").get(0).getString("goodscode"));
        assertEquals(0, new BigDecimal("700").compareTo(b1.getBigDecimal("invoiceamount")));
        assertEquals(0, new BigDecimal("84").compareTo(b1.getBigDecimal("totaltax")));
        assertEquals(0, new BigDecimal("272").compareTo(stored("B2").getBigDecimal("totalamount")));

        // pushed again: the same record is overwritten
        Object id = b1.getPkValue();
        // Same billNo with a single line: the push replaces the record rather than adding one, so
        // the item list shrinks from two to one, the primary key stays the same, and the store
        // still holds only B1 and B2.
        JSONObject again = bill("B1", 1, "办公椅,1,339,339");
        again.put("remark", "更正");
        assertTrue(push(again).getBooleanValue("success"));
        assertEquals(id, stored("B1").getPkValue());
        assertEquals("更正", stored("B1").getString("invoiceremark"));
        assertEquals(1, stored("B1").getDynamicObjectCollection("sim_original_bill_item").size());
        assertEquals(2, DataStore.find("sim_original_bill", null).size());
    }

    @Test
    void rulesRejectBadBills() throws Exception {
        // The rejected pushes here store nothing, as the final count of one stored bill after the
        // discount push confirms.
        assertEquals("4001", push().getString("errorCode"));
        // A bill with an empty detail array and a bill with no billDetail key are both refused
        // with the same 4003.
        assertEquals("4003", push(bill("B1", 1)).getString("errorCode"));
        JSONObject noDetail = bill("B1", 1);
        noDetail.remove("billDetail");
        assertEquals("4003", push(noDetail).getString("errorCode"));
        // A declared totalAmount of 200 against a single 113 line is refused with a mismatch
        // message.
        JSONObject wrongTotal = bill("B1", 1, "办公椅,1,113,113");
        wrongTotal.put("totalAmount", 200);
        assertTrue(push(wrongTotal).getString("message").contains("不一致"));
        // 2 times 100 is 200, not the stated 300, so the unit-price-times-quantity check fails.
        assertTrue(push(bill("B1", 1, "办公椅,2,100,300")).getString("message").contains("单价乘数量"));
        // an all-electronic line whose tax rate is no decimal: the line's message, not a conversion error
        JSONObject badRate = bill("B1", 1, "办公椅,1,113,113");
        badRate.getJSONArray("billDetail").getJSONObject(0).put("taxRate", "13%");
        assertEquals("4006", push(badRate).getString("errorCode"));
        // autoMerge set without autoInvoice is refused with 4007; the merge tests below set both.
        JSONObject mergeOnly = bill("B1", 1, "办公椅,1,113,113");
        mergeOnly.put("autoMerge", 1);
        assertEquals("4007", push(mergeOnly).getString("errorCode"));
        // Two bills with the same billNo in one request make the push fail.
        assertFalse(push(bill("B1", 1, "办公椅,1,113,113"), bill("B1", 1, "办公椅,1,113,113")).getBooleanValue("success"));
        // The lines total 113 plus 106, which is 219; a discount of 21.9 leaves the asserted
        // 197.10, and the two lines with their two discount lines give four items.
        JSONObject discount = bill("B1", 1, "办公椅,1,113,113", "软件服务,1,106,106");
        discount.put("billDiscountAmount", 21.9);
        assertTrue(push(discount).getBooleanValue("success"));
        // whole-bill discount: a discount line after each line, the bill total reduced by the discount
        assertEquals(4, stored("B1").getDynamicObjectCollection("sim_original_bill_item").size());
        assertEquals(0, new BigDecimal("197.10").compareTo(stored("B1").getBigDecimal("totalamount")));
        assertEquals(1, DataStore.find("sim_original_bill", null).size());
    }

    @Test
    void autoIssueMergesBillsIntoOneInvoice() throws Exception {
        // Both bills ask for auto-issue with autoMerge 3, and this request must yield a single
        // invoice.
        JSONObject a = bill("B1", 1, "办公椅,1,113,113");
        JSONObject b = bill("B2", 1, "办公椅,2,113,226", "软件服务,1,106,106");
        for (JSONObject x : new JSONObject[]{a, b}) {
            x.put("autoInvoice", 1);
            x.put("autoMerge", 3);
        }
        JSONObject result = push(a, b);
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        List<DynamicObject> invoices = DataStore.find("sim_vatinvoice", null);
        // The chair lines of 113 and 226 combine and the software line of 106 stays apart, giving
        // two items; excluding tax they come to 100 plus 200 plus 100, the asserted 400.
        assertEquals(1, invoices.size());
        assertEquals("0", invoices.get(0).getString("issuestatus"));
        assertEquals(2, invoices.get(0).getDynamicObjectCollection("items").size());
        assertEquals(0, new BigDecimal("400").compareTo(invoices.get(0).getBigDecimal("invoiceamount")));
        // After the merged issue, B1 has comprehensivestatus 03, and there is one bill-invoice
        // relation per bill.
        assertEquals("03", stored("B1").getString("comprehensivestatus"));
        assertEquals(2, DataStore.find("sim_bill_inv_relation", null).size());
        // a negative bill without a bill property is checked against its blue invoice's buyer
        JSONObject red = bill("R1", 1, "办公椅,-1,113,-113");
        red.put("blueinvoiceNo", invoices.get(0).getString("invoiceno"));
        red.put("buyerName", "其他采购有限公司");
        assertTrue(push(red).getString("message").contains("原蓝票购方名称"));
        // merge bills first and a plain auto-issue bill after: the merge bills still give one invoice
        JSONObject c = bill("B3", 1, "办公椅,1,113,113");
        JSONObject d = bill("B4", 1, "办公椅,1,113,113");
        JSONObject e = bill("B5", 1, "办公椅,1,113,113");
        for (JSONObject x : new JSONObject[]{c, d, e}) {
            x.put("autoInvoice", 1);
            x.put("autoMerge", x == e ? 0 : 3);
        }
        assertTrue(push(c, d, e).getBooleanValue("success"));
        assertEquals(3, DataStore.find("sim_vatinvoice", null).size());
    }

    @Test
    void mixedBatchIssuesEachBillOnceAndPreviewMergesPushedLines() throws Exception {
        // a and b share batchNo MIX, so the batch query below returns both; B2's chair lines total
        // 226 plus 113, which is 339.
        JSONObject a = bill("B1", 1, "办公椅,1,113,113");
        JSONObject b = bill("B2", 1, "办公椅,2,113,226", "办公椅,1,113,113");
        a.put("autoMerge", 0);
        b.put("autoMerge", 3);
        for (JSONObject x : new JSONObject[]{a, b}) {
            x.put("autoInvoice", 1);
            x.put("batchNo", "MIX");
        }
        assertTrue(push(a, b).getBooleanValue("success"));
        // each bill issued once, its org a reference, the issued amounts written back
        assertEquals(2, DataStore.find("sim_vatinvoice", null).size());
        // orgid is stored as a referenced record, read through getDynamicObject, and not as a
        // plain code.
        assertEquals(31L, stored("B2").getDynamicObject("orgid").getPkValue());
        // Entry 1 of the batch result is read as B2, so the query's order matters here; it shows
        // all 339 issued and 0.00 left.
        JSONArray batch = JSON.parseArray(ok(call("BILL.INVOICE.NEW.QUERY", "{\"batchNo\":\"MIX\"}")).getString("decodedData"));
        assertEquals("339.00", batch.getJSONObject(1).getString("issueFinishAmount"));
        assertEquals("0.00", batch.getJSONObject(1).getString("notIssueAmount"));
        // a pushed normal line is row type 0, which the preview's detail merge takes
        assertTrue(push(bill("P1", 1, "办公椅,1,113,113", "办公椅,2,113,226")).getBooleanValue("success"));
        assertEquals("0", stored("P1").getDynamicObjectCollection("sim_original_bill_item").get(0).getString("rowtype"));
        // The preview with isAutoMergeDetail Y merges P1's two chair lines of row type 0 into one
        // item, which is read back from the first saved preview row.
        ok(call("BILL.PREVIEW", "{\"billNo\":[\"P1\"],\"orgCode\":\"ORG01\",\"isAutoMergeDetail\":\"Y\"}"));
        JSONArray invoices = JSON.parseArray(DataStore.find("sim_invoice_preview_data", null).get(0).getString("jsonstring_tag"));
        assertEquals(1, invoices.getJSONObject(0).getJSONArray("items").size());
    }

    @Test
    void redBillOnCombinedChannelTakesTheUploadedForm() throws Exception {
        // Starts from a dump of the current store, switches the first enterprise's channel to
        // leqiCombine, and adds a blue invoice, a red confirmation form RC-1 for bill RD-1 with
        // upload status 2, its async query and the platform's copy of the form. It then reloads
        // all of it.
        JSONObject data = JSON.parseObject(DataStore.dumpJson());
        data.getJSONArray("bdm_enterprise_baseinfo").getJSONObject(0).put("channel", "leqiCombine");
        String blue = "26440000000000000801";
        data.putAll(JSON.parseObject("{\"sim_vatinvoice\":[{\"id\":801,\"invoicetype\":\"10xdp\",\"invoicecode\":\"\","
                + "\"invoiceno\":\"" + blue + "\",\"issuestatus\":\"0\",\"invoiceamount\":1000,\"remainredamount\":1000,"
                + "\"canredtaxamount\":130}],\"sim_red_confirm_bill\":[{\"id\":811,\"billno\":\"RD-1\",\"number\":\"RC-1\","
                + "\"salertaxno\":\"" + SELLER + "\",\"uploadstatus\":\"2\",\"issuestatus\":\"2\",\"invoiceamount\":-100,"
                + "\"originalinvoiceno\":\"" + blue + "\"}],\"sim_async_query\":[{\"id\":821,\"number\":\"T-1\",\"billid\":811}],"
                + "\"platform_red_confirm\":[{\"id\":831,\"uuid\":\"u-1\",\"number\":\"RC-1\",\"status\":\"01\","
                + "\"sellertaxno\":\"" + SELLER + "\"}]}"));
        load(data.toJSONString());
        // The red bill's number RD-1 matches the seeded form's billno; after the push, the stored
        // bill's infocode is expected to hold that form's number, RC-1.
        JSONObject red = bill("RD-1", 0, "办公椅,-1,100,-100");
        red.putAll(JSON.parseObject("{\"autoInvoice\":1,\"blueinvoiceNo\":\"" + blue + "\",\"redReason\":\"1\",\"drawer\":\"张开票\"}"));
        red.getJSONArray("billDetail").getJSONObject(0).put("originalSeq", 1);
        // the platform answers the form's upload result, so the bill is pushed on that form
        assertTrue(push(red).getBooleanValue("success"));
        assertEquals("RC-1", stored("RD-1").getString("infocode"));
    }

    @Test
    void scanBillGetsLink() throws Exception {
        // billSource 5 marks a scan bill: the reply carries a link containing /scan/, one
        // platform_scan_link row is written for B1, sim_vatinvoice stays empty and the source is
        // kept on the bill.
        JSONObject scan = bill("B1", 1, "软件服务,1,212,212");
        scan.put("billSource", "5");
        JSONObject result = push(scan);
        assertTrue(result.getString("decodedData").contains("/scan/"), result.toJSONString());
        assertEquals(1, DataStore.find("platform_scan_link", new QFilter("billno", "=", "B1").toArray()).size());
        assertTrue(DataStore.find("sim_vatinvoice", null).isEmpty());
        assertEquals("5", stored("B1").getString("billsource"));
    }

    @Test
    void pushNewFormatKeepsItsFields() throws Exception {
        // The new format uses its own field names: billLineDetail for lines, goodsDiscript for the
        // name, lineid for the line number, and separate buyer address and telephone fields.
        JSONObject bill = JSON.parseObject("{\"billNo\":\"N1\",\"sellerTaxNo\":\"" + SELLER + "\",\"applyOrgCode\":\"ORG01\","
                + "\"businessSystemCode\":\"ERP-X\",\"batchNo\":\"BATCH1\",\"invoiceType\":\"82\",\"includeTaxFlag\":1,"
                + "\"autoIssue\":2,\"auditType\":\"1\",\"totalRows\":1,\"buyerName\":\"广州示例贸易有限公司\","
                + "\"buyerTaxNo\":\"91440101MA5BUYER1Y\",\"buyerAddress\":\"广州\",\"buyerTelephone\":\"020-1\","
                + "\"taxcodeMatchRules\":\"09\",\"billLineDetail\":[{\"lineid\":10,\"goodsDiscriptCode\":\"G001\","
                + "\"goodsDiscript\":\"人体工学椅\",\"quantity\":\"1\",\"price\":\"113\",\"lineAmount\":113}]}");
        JSONObject result = call("BILL.PUSH.NEW", "KINGDEECLOUD", new JSONArray(java.util.Collections.singletonList(bill)));
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        DynamicObject n1 = stored("N1");
        // Stored mapping: invoice type 82 is saved as 10xdp, businessSystemCode as systemsource,
        // batchNo as batchbelong, and address and telephone are joined with a comma and a space.
        assertEquals("10xdp", n1.getString("invoicetype"));
        assertEquals("ERP-X", n1.getString("systemsource"));
        assertEquals("BATCH1", n1.getString("batchbelong"));
        assertEquals("A", n1.getString("billstatus"));
        assertEquals("广州, 020-1", n1.getString("buyeraddr"));
        DynamicObject item = n1.getDynamicObjectCollection("sim_original_bill_item").get(0);
        // lineid 10 becomes the item's seq, and matching G001 gives the same goods code that the
        // old-format chair line received.
        assertEquals(10, item.getInt("seq"));
        assertEquals("人体工学椅", item.getString("goodsname"));
        assertEquals("1050201010000000000", item.getString("goodscode"));
        // Without billLineDetail the new format is refused with the same 4003 as an old-format
        // bill lacking billDetail.
        bill.remove("billLineDetail");
        assertEquals("4003", call("BILL.PUSH.NEW", "KINGDEECLOUD",
                new JSONArray(java.util.Collections.singletonList(bill))).getString("errorCode"));
    }
}
