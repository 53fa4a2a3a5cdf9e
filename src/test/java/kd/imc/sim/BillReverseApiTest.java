/*
 * Exercises the bill follow-up interfaces through call and checks the results against the records
 * in DataStore: cancel, quick red, reverse and reissue bill creation, withdraw and negative match.
 * Every test starts from bill-reverse.json, whose records are reached by fixed ids such as
 * invoices 101, 102 and 103 and platform invoice 902. Several tests chain calls, such as
 * cancelling RB-002 before a reissue or creating a reverse bill before withdrawing it, so the
 * order of calls inside a test is part of what is checked.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Bill jobs: cancel, quick red, withdraw, reverse and reissue bills, negative match. */
class BillReverseApiTest extends ApiTestSupport {

    /**
     * Runs before every test; billCancelRefusedInTheBackground replaces the issue time set here
     * with a date in an earlier month.
     */
    @BeforeEach
    void data() throws Exception {
        load("/bill-reverse.json");
        // the paper invoice of RB-002 was issued this month: the platform cancels only those
        DataStore.get("platform_invoice", 902L).set("issuetime", new java.util.Date());
        kd.imc.bdm.common.util.ImcConfigUtil.removeCache("sim_bill");
    }

    @Test
    void billCancel() throws Exception {
        // an electronic invoice cannot be cancelled; the paper one is cancelled on its device
        assertEquals("100404", call("BILL.CANCEL", "KINGDEECLOUD",
                JSON.parseObject("{\"billNo\":\"RB-001\",\"canceler\":\"王五\"}")).getString("errorCode"));
        // 100401 is the code for a billNo that has no stored bill.
        assertEquals("100401", call("BILL.CANCEL", "KINGDEECLOUD",
                JSON.parseObject("{\"billNo\":\"NONE\",\"canceler\":\"王五\"}")).getString("errorCode"));
        // After a successful cancel, invoice 102 has invoicestatus 6 and issuestatus 0, the
        // canceller is stored as invalider, and platform invoice 902 also moves to status 6.
        ok(call("BILL.CANCEL", "KINGDEECLOUD", JSON.parseObject("{\"billNo\":\"RB-002\",\"canceler\":\"王五\",\"abolishReason\":\"开票有误\"}")));
        DynamicObject invoice = DataStore.get("sim_vatinvoice", 102L);
        assertEquals("6", invoice.getString("invoicestatus"));
        assertEquals("0", invoice.getString("issuestatus"));
        assertEquals("王五", invoice.getString("invalider"));
        assertEquals("6", DataStore.get("platform_invoice", 902L).getString("status"));
    }

    @Test
    void billQuickRed() throws Exception {
        ok(call("BILL.QUICK.RED", "KINGDEECLOUD", JSON.parseObject("{\"billNo\":\"RB-001\",\"redReason\":\"1\",\"drawer\":\"李四\"}")));
        // The red invoice is found by its originalinvoiceno, 00000101, the blue invoice of RB-001;
        // it has a total of -1130, and blue invoice 101 moves to invoicestatus 3.
        List<DynamicObject> reds = DataStore.find("sim_vatinvoice", new QFilter("originalinvoiceno", "=", "00000101").toArray());
        assertEquals(1, reds.size());
        assertEquals(0, new BigDecimal("-1130").compareTo(reds.get(0).getBigDecimal("totalamount")));
        assertEquals("0", reds.get(0).getString("issuestatus"));
        assertEquals("李四", reds.get(0).getString("drawer"));
        assertEquals("3", DataStore.get("sim_vatinvoice", 101L).getString("invoicestatus"));
        // red already: nothing left to red-letter
        assertEquals("100303", call("BILL.QUICK.RED", "KINGDEECLOUD", JSON.parseObject("{\"billNo\":\"RB-001\"}")).getString("errorCode"));
    }

    @Test
    void billCancelRefusedInTheBackground() throws Exception {
        // a paper invoice of an earlier month: the device refuses, the invoice is no longer in progress
        DataStore.get("platform_invoice", 902L).set("issuetime", "2020-01-01 10:00:00");
        // The cancel call itself still answers success; the refusal shows only afterwards on
        // invoice 102, which is back at issuestatus 0 and invoicestatus 0 with a fail reason about
        // the cross-month rule.
        ok(call("BILL.CANCEL", "KINGDEECLOUD", JSON.parseObject("{\"billNo\":\"RB-002\",\"canceler\":\"王五\"}")));
        DynamicObject invoice = DataStore.get("sim_vatinvoice", 102L);
        assertEquals("0", invoice.getString("issuestatus"));
        assertEquals("0", invoice.getString("invoicestatus"));
        assertTrue(invoice.getString("failreason").contains("跨月"), invoice.getString("failreason"));
    }

    @Test
    void reverseAndReissueBills() throws Exception {
        // X is not an accepted reverse type, so the message names the type.
        assertTrue(call("BILL.REVERSE.CREATE", "KINGDEECLOUD", JSON.parseObject(
                "{\"type\":\"X\",\"invoiceCode\":\"044032600101\",\"invoiceNo\":\"00000101\"}")).getString("message").contains("类型"));
        // Type B creates a red reverse bill for blue invoice 00000101 with redReason 2 and returns
        // its bill number. The blue invoice becomes occupied with occupystatus 1, and a second
        // type B request for it is then refused.
        String red = JSON.parseObject(ok(call("BILL.REVERSE.CREATE", "KINGDEECLOUD", JSON.parseObject(
                "{\"type\":\"B\",\"invoiceCode\":\"044032600101\",\"invoiceNo\":\"00000101\",\"reverseBill\":{\"redReason\":\"2\"}}")))
                .getString("decodedData")).getString("billNo");
        DynamicObject redBill = DataStore.find("sim_original_bill", new QFilter("billno", "=", red).toArray()).get(0);
        assertEquals("B", redBill.getString("billsourcetype"));
        assertEquals("00000101", redBill.getString("blueinvoiceno"));
        assertEquals(0, new BigDecimal("-1130").compareTo(redBill.getBigDecimal("totalamount")));
        assertEquals("1", DataStore.get("sim_vatinvoice", 101L).getString("occupystatus"));
        // one reverse bill per invoice
        assertTrue(call("BILL.REVERSE.CREATE", "KINGDEECLOUD", JSON.parseObject(
                "{\"type\":\"B\",\"invoiceCode\":\"044032600101\",\"invoiceNo\":\"00000101\"}")).getString("message").contains("逆向单据"));

        String paper = "\"invoiceCode\":\"044032600411\",\"invoiceNo\":\"00000001\"";
        // Type C for RB-002's paper invoice succeeds, but a reissue is refused until that invoice
        // is cancelled or red-lettered, so BILL.CANCEL runs in between.
        ok(call("BILL.REVERSE.CREATE", "KINGDEECLOUD", JSON.parseObject("{\"type\":\"C\"," + paper + "}")));
        // a reissue needs the invoice cancelled or red-lettered first
        assertTrue(call("BILL.REISSUE.CREATE", "KINGDEECLOUD", JSON.parseObject("{" + paper + "}")).getString("message").contains("重开"));
        ok(call("BILL.CANCEL", "KINGDEECLOUD", JSON.parseObject("{\"billNo\":\"RB-002\",\"canceler\":\"王五\"}")));
        ok(call("BILL.REISSUE.CREATE", "KINGDEECLOUD", JSON.parseObject("{" + paper
                + ",\"reIssueBill\":{\"reIssueBillNo\":\"RB-002-NEW\",\"buyerName\":\"新购方\"}}")));
        // The reissue bill carries source type D, takes the new buyer name, keeps the positive
        // 1130 total, and is the target bill (tbillid) of two sim_bill_relation rows.
        DynamicObject reissue = DataStore.find("sim_original_bill", new QFilter("billno", "=", "RB-002-NEW").toArray()).get(0);
        assertEquals("D", reissue.getString("billsourcetype"));
        assertEquals("新购方", reissue.getString("buyername"));
        assertEquals(0, new BigDecimal("1130").compareTo(reissue.getBigDecimal("totalamount")));
        assertEquals(2, DataStore.find("sim_bill_relation", new QFilter("tbillid", "=", reissue.getPkValue()).toArray()).size());
    }

    @Test
    void billWithdraw() throws Exception {
        // one bill with an issued invoice: nothing is withdrawn
        assertEquals("4312", call("BILL.WITHDRAW", "KINGDEECLOUD", JSON.parseObject(
                "{\"orgCode\":\"ORG01\",\"serialNos\":[\"WD-002\",\"RB-001\"]}")).getString("errorCode"));
        assertEquals(4, DataStore.find("sim_original_bill", null).size());
        // a pending invoice whose issue failed here but that the platform did issue: refused
        DynamicObject pending = DataStore.get("sim_vatinvoice", 103L);
        pending.set("issuestatus", "1");
        pending.set("orderno", "ORD-BLUE-001");
        assertTrue(call("BILL.WITHDRAW", "KINGDEECLOUD", JSON.parseObject("{\"orgCode\":\"ORG01\",\"serialNos\":[\"WD-001\"]}"))
                .getString("message").contains("00000101"));
        // Changing the order number clears that objection for the final withdraw; seller 9144
        // matches no enterprise, so 4302.
        pending.set("orderno", "ORD-WAIT-003");
        assertEquals("4302", call("BILL.WITHDRAW", "KINGDEECLOUD", JSON.parseObject(
                "{\"sellerTaxpayerId\":\"9144\",\"serialNos\":[\"WD-002\"]}")).getString("errorCode"));
        // the enterprise exists but none of its orgs is its main org
        assertEquals("4302", call("BILL.WITHDRAW", "KINGDEECLOUD", JSON.parseObject(
                "{\"sellerTaxpayerId\":\"91440300MA5TEST01X\",\"serialNos\":[\"WD-002\"]}")).getString("errorCode"));
        // Both bills are now withdrawn: the first result carries 4313, and the WD bills, pending
        // invoice 103 and the bill-invoice relations of bill 703 are all deleted.
        JSONArray done = JSON.parseArray(ok(call("BILL.WITHDRAW", "KINGDEECLOUD", JSON.parseObject(
                "{\"orgCode\":\"ORG01\",\"serialNos\":[\"WD-001\",\"WD-002\"]}"))).getString("decodedData"));
        assertEquals("4313", done.getJSONObject(0).getString("errorCode"));
        assertTrue(DataStore.find("sim_original_bill", new QFilter("billno", "like", "WD-%").toArray()).isEmpty());
        assertEquals(null, DataStore.get("sim_vatinvoice", 103L));
        assertTrue(DataStore.find("sim_bill_inv_relation", new QFilter("sbillid", "=", 703L).toArray()).isEmpty());

        // a red reverse bill of a partly red invoice takes what is left; withdrawn, it frees that again
        DynamicObject blue = DataStore.get("sim_vatinvoice", 101L);
        blue.set("invoicestatus", "5");
        blue.set("remainredamount", new BigDecimal("400"));
        blue.set("remainredtax", new BigDecimal("52"));
        DynamicObject line = blue.getDynamicObjectCollection("items").get(0);
        line.set("itemremainredamount", new BigDecimal("400"));
        line.set("itemremainredtax", new BigDecimal("52"));
        line.set("itemremainrednum", new BigDecimal("0.8"));
        ok(call("BILL.REVERSE.CREATE", "KINGDEECLOUD", JSON.parseObject(
                "{\"type\":\"B\",\"invoiceCode\":\"044032600101\",\"invoiceNo\":\"00000101\",\"reverseBill\":{\"reverseBillNo\":\"RED-1\"}}")));
        // The reverse bill takes the remainder: 400 plus 52 gives -452, and the line quantity is
        // -0.8.
        DynamicObject red = one("sim_original_bill", "billno", "RED-1");
        assertEquals(0, new BigDecimal("-452").compareTo(red.getBigDecimal("totalamount")));
        assertEquals(0, new BigDecimal("-0.8").compareTo(red.getDynamicObjectCollection("sim_original_bill_item").get(0).getBigDecimal("num")));
        // Withdrawing RED-1 releases the blue invoice with occupystatus 0, leaves the line
        // remainders at 400 and 52 as they were before the reverse bill, and removes the
        // sim_bill_relation rows.
        ok(call("BILL.WITHDRAW", "KINGDEECLOUD", JSON.parseObject("{\"orgCode\":\"ORG01\",\"serialNos\":[\"RED-1\"]}")));
        assertEquals("0", DataStore.get("sim_vatinvoice", 101L).getString("occupystatus"));
        line = DataStore.get("sim_vatinvoice", 101L).getDynamicObjectCollection("items").get(0);
        assertEquals(0, new BigDecimal("400").compareTo(line.getBigDecimal("itemremainredamount")));
        assertEquals(0, new BigDecimal("52").compareTo(line.getBigDecimal("itemremainredtax")));
        assertTrue(DataStore.find("sim_bill_relation", null).isEmpty());
    }

    @Test
    void negativeBillMatch() throws Exception {
        // An empty array is rejected with 4101.
        assertEquals("4101", call("BILL.MATCH", "KINGDEECLOUD", new JSONArray()).getString("errorCode"));
        String item = ",\"invoiceType\":\"026\",\"items\":[{\"detailId\":\"1\",\"goodsCode\":\"SP001\",\"taxRate\":\"0.13\",\"amount\":";
        // NEG-001's receiver refuses the callback (no such operation): not delivered, to be sent again
        String refusing = kd.imc.bdm.common.util.ImcConfigUtil.getValue("imc_platform", "url") + "/no-such-receiver";
        // NEG-001 matches by buyer tax number for -400 and has the refusing callback; NEG-002
        // matches by buyer name for -1500. decodedData is the batch number under which the rows
        // are stored.
        String batch = ok(call("BILL.MATCH", "KINGDEECLOUD", JSON.parseArray("[{\"billNo\":\"NEG-001\",\"redReason\":\"1\",\"orgCode\":\"ORG01\",\"callbackUrl\":\"" + refusing + "\","
                + "\"buyerTaxNo\":\"91440101MA5BUYER1X\"" + item + "\"-400\"}]},{\"billNo\":\"NEG-002\",\"redReason\":\"1\","
                + "\"orgCode\":\"ORG01\",\"buyerName\":\"广州采购有限公司\"" + item + "\"-1500\"}]}]"))).getString("decodedData");
        List<DynamicObject> rows = DataStore.find("sim_billmatch_data", new QFilter("batchno", "=", batch).toArray());
        assertEquals(2, rows.size());
        // rows.get(0) is read as NEG-001: match status 1 with a result on 00000101 for the full
        // -400, while NEG-002 ends at match status 2; callback status 0 with retry count 1 records
        // the refused delivery.
        JSONObject matched = JSON.parseObject(rows.get(0).getString("responsedata_tag"));
        assertEquals("1", matched.getString("matchStatus"));
        assertEquals("00000101", matched.getJSONArray("matchResults").getJSONObject(0).getString("invoiceNo"));
        assertEquals(0, new BigDecimal("-400").compareTo(matched.getJSONArray("matchResults").getJSONObject(0).getBigDecimal("amount")));
        assertEquals("2", rows.get(1).getString("matchstatus"));
        assertEquals("0", rows.get(0).getString("callbackstatus"));
        assertEquals(1, rows.get(0).getInt("callbackretry"));
        // the organisation must have a match configuration
        DataStore.delete("sim_match_ori_inv_setting", null);
        assertTrue(call("BILL.MATCH", "KINGDEECLOUD", JSON.parseArray("[{\"billNo\":\"NEG-003\",\"redReason\":\"1\",\"orgCode\":\"ORG01\","
                + "\"buyerTaxNo\":\"91440101MA5BUYER1X\"" + item + "\"-1\"}]}]")).getString("message").contains("负数匹配原蓝票配置"));
    }
}
