/*
 * Drives the red confirmation services through `call`: `CONFIRM`, `REVOKE`, `QUERY` and `APPLY` on
 * confirmation bills, and `DOWNLOAD` on red info bills. Each request is a JSON string, and each
 * answer is read through its `success`, `errorCode`, `message` and `decodedData` fields. The tests
 * then read `DataStore` to check two sides of a form together. One is the local bill in
 * `sim_red_confirm_bill`; the other is its record in `platform_red_confirm`, paired by id (71 with
 * 91, 72 with 92). Several tests change these records in place, so they depend on the data being
 * loaded again before each test.
 */
package kd.imc.sim.redconfirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.sim.ApiTestSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RedConfirmApiTest extends ApiTestSupport {
    /**
     * Sent as `taxNo` when the seller acts, and as the applying and seller taxpayer ids in the
     * downloads; `BUYER` plays the other party of bills 71 and 72.
     */
    private static final String SELLER = "91440300MA5SELL01X";
    private static final String BUYER = "91440300MA5BUYE02Y";

    @BeforeEach
    void data() throws Exception {
        // Reloaded before every test: `confirmAndRefuse` leaves bill 72 at 05, while
        // `revokeRefusedByPlatformKeepsStatus` expects it still at 02.
        load("/redconfirm.json");
    }

    /**
     * Looks a stored record up by entity and primary key and returns one string field, so the same
     * helper checks `confirmstatus` on the local bill and `status` on the platform record.
     */
    private static String status(String entity, String field, long id) {
        return DataStore.get(entity, id).getString(field);
    }

    @Test
    void confirmAndRefuse() throws Exception {
        // bill 71 was entered by the buyer: the buyer itself may not confirm it, the seller may
        JSONObject own = call("REDCONFIRMBILL.CONFIRM", "{\"number\":\"20261210000000000001\",\"qrlx\":\"Y\",\"enteridentity\":\"1\",\"taxNo\":\"" + BUYER + "\"}");
        assertEquals("3308", own.getString("errorCode"));
        // `qrlx` C, the value the revoke tests send, is refused by the confirm service with 3301
        // even from the seller.
        assertEquals("3301", call("REDCONFIRMBILL.CONFIRM", "{\"number\":\"20261210000000000001\",\"qrlx\":\"C\",\"enteridentity\":\"1\",\"taxNo\":\"" + SELLER + "\"}").getString("errorCode"));
        // a risk rule of the bill's org stops the confirmation
        DynamicObject rule = new DynamicObject(new DynamicObjectType("sim_risk_control_rule"));
        rule.set("org", 100000L);
        rule.set("action", "3");
        rule.set("enable", "1");
        rule.set("maxamount", new BigDecimal("100"));
        DataStore.save(rule);
        assertEquals("4012", call("REDCONFIRMBILL.CONFIRM", "{\"number\":\"20261210000000000001\",\"qrlx\":\"Y\",\"enteridentity\":\"1\",\"taxNo\":\"" + SELLER + "\"}").getString("errorCode"));
        // The stopped confirmation leaves a `sim_risk_control_record` carrying the bill number;
        // the null filter returns every record, and the first one is checked.
        assertEquals("20261210000000000001", DataStore.find("sim_risk_control_record", null).get(0).getString("billno"));
        // Removing all rules (null filter) lets the same confirmation pass on the next call.
        DataStore.delete("sim_risk_control_rule", null);
        // Lowercase y is accepted like Y, so `qrlx` is matched without regard to case.
        JSONObject ok = call("REDCONFIRMBILL.CONFIRM", "{\"number\":\"20261210000000000001\",\"qrlx\":\"y\",\"enteridentity\":\"1\",\"taxNo\":\"" + SELLER + "\"}");
        assertTrue(ok.getBooleanValue("success"), ok.toJSONString());
        // A successful confirmation moves the bill and its platform record to 04 together.
        assertEquals("04", status("sim_red_confirm_bill", "confirmstatus", 71));
        assertEquals("04", status("platform_red_confirm", "status", 91));
        // confirmed already: no second confirmation
        assertEquals("3309", call("REDCONFIRMBILL.CONFIRM", "{\"number\":\"20261210000000000001\",\"qrlx\":\"Y\",\"enteridentity\":\"1\",\"taxNo\":\"" + SELLER + "\"}").getString("errorCode"));

        // bill 72 was entered by the seller: the buyer refuses it
        JSONObject refused = call("REDCONFIRMBILL.CONFIRM", "{\"number\":\"20261210000000000002\",\"qrlx\":\"N\",\"enteridentity\":\"0\",\"taxNo\":\"" + BUYER + "\"}");
        assertTrue(refused.getBooleanValue("success"), refused.toJSONString());
        assertEquals("05", status("sim_red_confirm_bill", "confirmstatus", 72));
        assertEquals("05", status("platform_red_confirm", "status", 92));
    }

    @Test
    void revoke() throws Exception {
        // only the entering party (the seller for bill 72) may revoke
        JSONObject wrong = call("REDCONFIRMBILL.REVOKE", "{\"number\":\"20261210000000000002\",\"qrlx\":\"C\",\"enteridentity\":\"0\",\"taxNo\":\"" + BUYER + "\"}");
        assertEquals("3304", wrong.getString("errorCode"));
        // `enteridentity` 2 is answered with 3302 even though the caller is the seller.
        assertEquals("3302", call("REDCONFIRMBILL.REVOKE", "{\"number\":\"20261210000000000002\",\"qrlx\":\"C\",\"enteridentity\":\"2\",\"taxNo\":\"" + SELLER + "\"}").getString("errorCode"));
        // Lowercase c is accepted. The revoke sets both records to 08 and leaves no
        // `sim_red_confirm_push` record; after a failed revoke, one such record still exists.
        JSONObject ok = call("REDCONFIRMBILL.REVOKE", "{\"number\":\"20261210000000000002\",\"qrlx\":\"c\",\"enteridentity\":\"0\",\"taxNo\":\"" + SELLER + "\"}");
        assertTrue(ok.getBooleanValue("success"), ok.toJSONString());
        assertEquals("08", status("sim_red_confirm_bill", "confirmstatus", 72));
        assertEquals("08", status("platform_red_confirm", "status", 92));
        assertTrue(DataStore.find("sim_red_confirm_push", null).isEmpty());
        // a revoked bill cannot be revoked again
        assertEquals("3301", call("REDCONFIRMBILL.REVOKE", "{\"number\":\"20261210000000000002\",\"qrlx\":\"C\",\"enteridentity\":\"0\",\"taxNo\":\"" + SELLER + "\"}").getString("errorCode"));
    }

    @Test
    void revokeRefusedByPlatformKeepsStatus() throws Exception {
        // the local bill says 02 but the platform already holds it as confirmed with a red invoice
        DynamicObject form = DataStore.get("platform_red_confirm", 92L);
        form.set("redinvoiceno", "26442000000000000099");
        JSONObject fail = call("REDCONFIRMBILL.REVOKE", "{\"number\":\"20261210000000000002\",\"qrlx\":\"C\",\"enteridentity\":\"0\",\"taxNo\":\"" + SELLER + "\"}");
        // The platform refusal comes back as 3303, with a message saying a red invoice has been
        // issued. The local bill keeps 02 and its push record stays.
        assertEquals("3303", fail.getString("errorCode"));
        assertTrue(fail.getString("message").contains("已开具红字发票"));
        assertEquals("02", status("sim_red_confirm_bill", "confirmstatus", 72));
        assertEquals(1, DataStore.find("sim_red_confirm_push", null).size());
    }

    @Test
    void redInfoDownload() throws Exception {
        // A shared request prefix, left open so each call appends its own device, dates or scope
        // and the closing brace.
        String base = "{\"applyTaxpayerId\":\"" + SELLER + "\",\"sellerTaxpayerId\":\"" + SELLER + "\",\"invoiceType\":\"004\",";
        // Over the December range the device yields two bills, in order: the first applied on
        // 2026-12-01, the second with `multiTaxRateFlag` 1. Both are stored in `sim_red_info` with
        // status 3.
        JSONObject ok = call("REDINFOBILL.DOWNLOAD", base + "\"deviceNo\":\"661234567890\",\"applyDateS\":\"2026-12-01\",\"applyDateE\":\"2026-12-31\"}");
        assertTrue(ok.getBooleanValue("success"), ok.toJSONString());
        JSONObject data = JSON.parseObject(ok.getString("decodedData"));
        assertEquals(2, data.getIntValue("totals"));
        JSONArray bills = data.getJSONArray("redInfoBills");
        assertEquals("2026-12-01", bills.getJSONObject(0).getString("applyDate"));
        assertEquals(1, bills.getJSONObject(1).getIntValue("multiTaxRateFlag"));
        assertEquals(2, DataStore.find("sim_red_info", new QFilter("status", "=", "3").toArray()).size());
        // downloading again updates the same two bills; applied by the seller itself: one
        JSONObject own = call("REDINFOBILL.DOWNLOAD", base + "\"deviceNo\":\"661234567890\",\"downloadScope\":1}");
        assertEquals(1, JSON.parseObject(own.getString("decodedData")).getIntValue("totals"));
        assertEquals(2, DataStore.find("sim_red_info", null).size());
        // without the optional seller id: the device's own taxpayer still downloads what it applied for
        JSONObject noSeller = call("REDINFOBILL.DOWNLOAD", "{\"applyTaxpayerId\":\"" + SELLER + "\",\"invoiceType\":\"004\",\"deviceNo\":\"661234567890\",\"downloadScope\":1}");
        assertEquals(1, JSON.parseObject(noSeller.getString("decodedData")).getIntValue("totals"));

        // A start date later than the end date is answered 3205.
        JSONObject badRange = call("REDINFOBILL.DOWNLOAD", base + "\"deviceNo\":\"661234567890\",\"applyDateS\":\"2026-12-31\",\"applyDateE\":\"2026-12-01\"}");
        assertEquals("3205", badRange.getString("errorCode"));
        // An unknown device number is answered 3202 with or without the seller id; invoice type
        // 026 on a known device is answered 3204.
        JSONObject unknownDevice = call("REDINFOBILL.DOWNLOAD", base + "\"deviceNo\":\"661234567899\"}");
        assertFalse(unknownDevice.getBooleanValue("success"));
        assertEquals("3202", unknownDevice.getString("errorCode"));
        assertEquals("3202", call("REDINFOBILL.DOWNLOAD", "{\"applyTaxpayerId\":\"" + SELLER + "\",\"invoiceType\":\"004\",\"deviceNo\":\"661234567899\"}").getString("errorCode"));
        assertEquals("3204", call("REDINFOBILL.DOWNLOAD", "{\"applyTaxpayerId\":\"" + SELLER + "\",\"invoiceType\":\"026\",\"deviceNo\":\"661234567890\"}").getString("errorCode"));
    }

    @Test
    void query() throws Exception {
        // As seller (`identity` 0) for December, the query returns three forms, and the first is
        // bill number ...01. Its first detail line's `goodsName` is compared only after its first
        // eight characters.
        JSONObject list = call("REDCONFIRMBILL.QUERY", "{\"taxpayerId\":\"" + SELLER + "\",\"identity\":\"0\",\"startDate\":\"2026-12-01\",\"endDate\":\"2026-12-31\"}");
        assertTrue(list.getBooleanValue("success"), list.toJSONString());
        JSONObject page = JSON.parseObject(list.getString("decodedData"));
        assertEquals(3, page.getIntValue("totalElement"));
        JSONArray rows = page.getJSONArray("dataList");
        assertEquals("20261210000000000001", rows.getJSONObject(0).getString("redInfoBillNo"));
        assertEquals("咨询服务", rows.getJSONObject(0).getJSONArray("invoiceDetail").getJSONObject(0).getString("goodsName").substring(8));
        // the two known forms are updated, the third is saved as a new bill of the org
        assertEquals(3, DataStore.find("sim_red_confirm_bill", null).size());
        DynamicObject added = DataStore.find("sim_red_confirm_bill", new QFilter("number", "=", "20261211000000000003").toArray()).get(0);
        assertEquals("04", added.getString("confirmstatus"));
        assertEquals(100000L, added.getDynamicObject("org").getPkValue());

        // Leaving out `identity` is answered 1001; `identity` 1 succeeds with zero rows for the
        // same seller and dates.
        assertEquals("1001", call("REDCONFIRMBILL.QUERY", "{\"taxpayerId\":\"" + SELLER + "\",\"startDate\":\"2026-12-01\",\"endDate\":\"2026-12-31\"}").getString("errorCode"));
        assertEquals(0, JSON.parseObject(call("REDCONFIRMBILL.QUERY", "{\"taxpayerId\":\"" + SELLER + "\",\"identity\":\"1\",\"startDate\":\"2026-12-01\",\"endDate\":\"2026-12-31\"}").getString("decodedData")).getIntValue("totalElement"));
    }

    @Test
    void queryOneThroughLqpt() throws Exception {
        // With enterprise 21's channel set to lqpt (in place, no save), a query by `orgCode` and
        // bill number takes that path. It answers `totalElement` as the string "1", status 03 and
        // `totalAmount` -200.00. It also stores the single detail line on bill 71.
        DataStore.get("bdm_enterprise_baseinfo", 21L).set("channel", "lqpt");
        JSONObject one = call("REDCONFIRMBILL.QUERY", "{\"orgCode\":\"ORG01\",\"redInfoBillNo\":\"20261210000000000001\"}");
        assertTrue(one.getBooleanValue("success"), one.toJSONString());
        JSONObject page = JSON.parseObject(one.getString("decodedData"));
        assertEquals("1", page.getString("totalElement"));
        JSONObject bill = page.getJSONArray("dataList").getJSONObject(0);
        assertEquals("03", bill.getString("redConfirmBillStatus"));
        assertEquals(-200.00, bill.getDoubleValue("totalAmount"));
        assertEquals(1, bill.getJSONArray("invoiceDetail").size());
        assertEquals(1, DataStore.get("sim_red_confirm_bill", 71L).getDynamicObjectCollection("items").size());
    }

    /**
     * Returns the first bill with the given `orderno`; `get(0)` throws when none exists, which
     * fails the test.
     */
    private static DynamicObject billByOrder(String orderNo) {
        return DataStore.find("sim_red_confirm_bill", new QFilter("orderno", "=", orderNo).toArray()).get(0);
    }

    @Test
    void apply() throws Exception {
        // Applies for a full red form against blue invoice ...61. The answer has status 02 and the
        // bill's number, the bill is stored with `uploadstatus` 1, and the amount is -1000 both
        // locally and on the platform record. The platform record is found by the answered
        // `govRedConfirmBillUuid`.
        JSONObject ok = call("REDCONFIRMBILL.APPLY", "{\"invoiceNo\":\"26442000000000000061\",\"orderNo\":\"RCAPPLY001\",\"remark\":\"开票有误\"}");
        assertTrue(ok.getBooleanValue("success"), ok.toJSONString());
        JSONObject answer = JSON.parseObject(ok.getString("decodedData"));
        assertEquals("02", answer.getString("confirmStatus"));
        DynamicObject bill = billByOrder("RCAPPLY001");
        assertEquals(answer.getString("number"), bill.getString("number"));
        assertEquals("1", bill.getString("uploadstatus"));
        assertEquals(-1000, bill.getBigDecimal("invoiceamount").intValue());
        DynamicObject form = DataStore.find("platform_red_confirm", new QFilter("uuid", "=", answer.getString("govRedConfirmBillUuid")).toArray()).get(0);
        assertEquals(-1000, form.getBigDecimal("amount").intValue());
        // the buyer is told by e-mail that the form waits for it
        assertEquals(1, DataStore.find("sim_red_confirm_push", new QFilter("billid", "=", bill.getPkValue()).toArray()).size());

        // the same order number again: the uploaded, still valid form is answered as it is
        JSONObject again = call("REDCONFIRMBILL.APPLY", "{\"invoiceNo\":\"26442000000000000061\",\"orderNo\":\"RCAPPLY001\"}");
        assertEquals(answer.getString("number"), JSON.parseObject(again.getString("decodedData")).getString("number"));
        assertEquals(4, DataStore.find("platform_red_confirm", null).size());

        // An order number with a hyphen, and a four-digit invoice number, are each answered 1003.
        assertEquals("1003", call("REDCONFIRMBILL.APPLY", "{\"invoiceNo\":\"26442000000000000061\",\"orderNo\":\"RC-1\"}").getString("errorCode"));
        assertEquals("1003", call("REDCONFIRMBILL.APPLY", "{\"invoiceNo\":\"2644\",\"orderNo\":\"RC2\"}").getString("errorCode"));
    }

    @Test
    void applyByTheBuyerMailsTheOtherParty() throws Exception {
        // a purchase invoice: the buyer enters the form (03), the mail goes to the address the form keeps
        DynamicObject blue = DataStore.get("sim_vatinvoice", 61L);
        blue.set("specialtype", "02");
        blue.set("orgid", DataStore.get("bdm_org", 100001L));
        blue.set("salertaxno", "91440300MA5FARM01Z");
        blue.set("buyertaxno", BUYER);
        blue.set("buyeremail", "farmer@example.com");
        JSONObject ok = call("REDCONFIRMBILL.APPLY", "{\"invoiceNo\":\"26442000000000000061\",\"orderNo\":\"RCPUR01\",\"applicant\":\"1\"}");
        assertEquals("03", JSON.parseObject(ok(ok).getString("decodedData")).getString("confirmStatus"));
        assertEquals("farmer@example.com", one("sim_red_confirm_push", "billid", billByOrder("RCPUR01").getPkValue()).getString("email"));
    }

    @Test
    void applyRefusedAndPartial() throws Exception {
        // invoice 62 is already covered in full by a confirmed form on the platform
        JSONObject refused = call("REDCONFIRMBILL.APPLY", "{\"invoiceNo\":\"26442000000000000062\",\"orderNo\":\"RCAPPLY002\"}");
        assertFalse(refused.getBooleanValue("success"));
        assertTrue(refused.getString("message").contains("可红冲金额不足"), refused.getString("message"));
        assertEquals("2", billByOrder("RCAPPLY002").getString("uploadstatus"));

        // A one-line partial red with price 1000, leaving quantity and amount as %s. Quantity -1.2
        // gives amount -1200.00, more than the 1000.00 the message names (the full red above came
        // to -1000). Quantity -0.4 gives -400.00, which passes. `redReason` 1 is stored as
        // `redreason` 02, with one item line.
        String part = "{\"invoiceNo\":\"26442000000000000061\",\"orderNo\":\"RCPART1\",\"redReason\":\"1\",\"invoiceDetail\":"
                + "[{\"goodsName\":\"软件开发\",\"revenueCode\":\"3040201000000000000\",\"taxRate\":\"0.13\",\"price\":\"1000\",\"quantity\":\"%s\",\"amount\":%s}]}";
        JSONObject over = call("REDCONFIRMBILL.APPLY", String.format(part, "-1.2", "-1200.00"));
        assertTrue(over.getString("message").contains("1000.00"), over.toJSONString());
        JSONObject ok = call("REDCONFIRMBILL.APPLY", String.format(part, "-0.4", "-400.00"));
        assertTrue(ok.getBooleanValue("success"), ok.toJSONString());
        DynamicObject bill = billByOrder("RCPART1");
        assertEquals(-400, bill.getBigDecimal("invoiceamount").intValue());
        assertEquals("02", bill.getString("redreason"));
        assertEquals(1, bill.getDynamicObjectCollection("items").size());
    }
}
