/*
 * Exercises ALLE.INVOICE.RED, which records a red-confirmation form and then issues the red
 * invoice against the stored blue invoice numbered BLUE_NO. Each test starts from /alle-red.json.
 * Request bodies are the data objects of red-whole, red-part and red-over under examples/alle-red,
 * edited per case. Checks cover the form rows in sim_red_confirm_bill and platform_red_confirm,
 * the new red sim_vatinvoice row, and the amounts left on the blue invoice and its lines. Two
 * tests delete every sim_vatinvoice row first, so the blue must come from its platform_invoice
 * row.
 */
package kd.imc.sim.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.sim.ApiTestSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ALLE.INVOICE.RED: red-confirmation form on the platform, then the pending red invoice issued. */
class AllEQuickRedTest extends ApiTestSupport {

    private static final String CODE = "ALLE.INVOICE.RED";
    private static final String BLUE_NO = "26440000000000000001";

    @BeforeEach
    void data() throws Exception {
        load("/alle-red.json");
    }

    private static JSONObject example(String name) throws IOException {
        // The path is relative to the working directory, and each call parses the file anew, so
        // edits to one request never carry over to the next.
        byte[] text = Files.readAllBytes(Paths.get("examples/alle-red", name + ".json"));
        return JSON.parseObject(new String(text, StandardCharsets.UTF_8)).getJSONObject("data");
    }

    private static List<DynamicObject> invoices(String billNo) {
        return DataStore.find("sim_vatinvoice", new QFilter("billno", "=", billNo).toArray());
    }

    /**
     * get(0) throws when no row holds BLUE_NO, so callers depend on the blue being stored or
     * rebuilt by the service.
     */
    private static DynamicObject blue() {
        return DataStore.find("sim_vatinvoice", new QFilter("invoiceno", "=", BLUE_NO).toArray()).get(0);
    }

    @Test
    void wholeRed() throws Exception {
        // a special invoice of the same seller gets the next number, not the ordinary one's
        JSONObject special = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/alle-open/invoice-open.json")),
                StandardCharsets.UTF_8)).getJSONObject("data").fluentPut("invoiceType", "01").fluentPut("serialNo", "ALLE-OPEN-S")
                .fluentPut("drawer", "张三").fluentPut("buyerAddress", "北京市朝阳区1号").fluentPut("buyerTel", "010-12345678")
                .fluentPut("buyerBank", "工商银行北京分行").fluentPut("buyerBankAccount", "0200000000001");
        // The single sequence row is set to the current year before opening; the special invoice's
        // number is then expected to end in 0002.
        DynamicObject seq = DataStore.find("platform_invoice_seq", null).get(0);
        seq.set("year", java.time.Year.now().getValue());
        DataStore.save(seq);
        assertTrue(call("ALLE.INVOICE.OPEN", "KINGDEECLOUD", special).getBooleanValue("success"));
        assertTrue(invoices("ALLE-OPEN-S").get(0).getString("invoiceno").endsWith("0002"));
        // buyerTel is added without buyerAddress to check how a lone phone is stored.
        JSONObject answer = call(CODE, "KINGDEECLOUD", example("red-whole").fluentPut("buyerTel", "010-12345678"));
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        DynamicObject form = DataStore.find("sim_red_confirm_bill", new QFilter("billno", "=", "ALLE-RED-001").toArray()).get(0);
        // The form is stored with confirmstatus "01".
        assertEquals("01", form.getString("confirmstatus"));
        DynamicObject red = invoices("ALLE-RED-001").get(0);
        // a phone without an address is the buyer's address and phone as it is
        assertEquals("010-12345678", red.getString("buyeraddr"));
        assertEquals("1", red.getString("issuetype"));
        // The red invoice carries the negated blue amount of −9000, issuetype "1", a 20-character
        // number, and infocode equal to the form's number.
        assertEquals(0, new BigDecimal("-9000").compareTo(red.getBigDecimal("invoiceamount")));
        assertEquals(form.getString("number"), red.getString("infocode"));
        assertEquals(20, red.getString("invoiceno").length());
        // the blue lines (numbered from 0 here) are the form's blue lines 1 and 2, as a partial red numbers them
        assertEquals("2", DataStore.find("platform_red_confirm", null).get(0).getDynamicObjectCollection("items").get(1).getString("blueindex"));
        // A whole red leaves the blue at status "3" with no remaining red amount.
        assertEquals("3", blue().getString("invoicestatus"));
        assertEquals(0, blue().getBigDecimal("remainredamount").signum());
        // the same serial number again
        assertEquals("6008", call(CODE, "KINGDEECLOUD", example("red-whole")).getString("errorCode"));
    }

    @Test
    void partRedThenLimits() throws Exception {
        // red-part reverses one line: the red row has a single item, with total tax −520.
        JSONObject answer = call(CODE, "KINGDEECLOUD", example("red-part"));
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        DynamicObject red = invoices("ALLE-RED-002").get(0);
        assertEquals(1, red.getDynamicObjectCollection("items").size());
        assertEquals(0, new BigDecimal("-520").compareTo(red.getBigDecimal("totaltax")));
        // The blue moves to status "5" and keeps 5000 to reverse.
        assertEquals("5", blue().getString("invoicestatus"));
        assertEquals(0, new BigDecimal("5000").compareTo(blue().getBigDecimal("remainredamount")));
        // the red line reduces the blue line it was matched to
        assertEquals(0, new BigDecimal("4000").compareTo(blue().getDynamicObjectCollection("items").get(0).getBigDecimal("itemremainredamount")));
        assertEquals(0, new BigDecimal("1000").compareTo(blue().getDynamicObjectCollection("items").get(1).getBigDecimal("itemremainredamount")));

        // red-over asks for more than the remaining 5000. It is refused with 20019, the message
        // shows 5000.00, and no red row is saved.
        JSONObject over = call(CODE, "KINGDEECLOUD", example("red-over"));
        assertEquals("20019", over.getString("errorCode"));
        assertTrue(over.getString("message").contains("5000.00"));
        assertTrue(invoices("ALLE-RED-003").isEmpty());
        // a whole red is refused once part of the invoice is red-lettered
        assertTrue(call(CODE, "KINGDEECLOUD", example("red-whole")).getString("message").contains("已被部分红冲"));
        // no blue line matches
        JSONObject request = example("red-part");
        request.put("serialNo", "ALLE-RED-004");
        // Renaming the goods to 台式机 under a new serial number leaves no blue line to match.
        request.getJSONArray("invoiceDetail").getJSONObject(0).put("goodsName", "台式机");
        // line errors come back under the general code with their message
        assertTrue(call(CODE, "KINGDEECLOUD", request).getString("message").contains("未找到可匹配的蓝票明细"));
        assertTrue(invoices("ALLE-RED-004").isEmpty());
    }

    @Test
    void wholeRedOfBlueFromPlatform() throws Exception {
        // With no sim_vatinvoice rows left, the call must rebuild the blue from platform data,
        // which then holds two lines.
        DataStore.delete("sim_vatinvoice", null);
        assertTrue(call(CODE, "KINGDEECLOUD", example("red-whole")).getBooleanValue("success"));
        assertEquals(2, blue().getDynamicObjectCollection("items").size());
        DynamicObject red = invoices("ALLE-RED-001").get(0);
        assertEquals("0", red.getString("issuestatus"));
        // The red's second line is −1000.
        assertEquals(0, new BigDecimal("-1000").compareTo(red.getDynamicObjectCollection("items").get(1).getBigDecimal("amount")));
    }

    @Test
    void redOfBlueFromPlatformAlreadyRed() throws Exception {
        DataStore.delete("sim_vatinvoice", null);
        DynamicObject kept = DataStore.find("platform_invoice", new QFilter("invoiceno", "=", BLUE_NO).toArray()).get(0);
        // remainamount 0 on the platform row leaves nothing to reverse, so the whole red is
        // refused.
        kept.set("remainamount", 0);
        assertTrue(call(CODE, "KINGDEECLOUD", example("red-whole")).getString("message").contains("已红冲"));
        // Clearing sim_vatinvoice again makes the next call rebuild the blue from the platform row
        // with the restored 5000.
        DataStore.delete("sim_vatinvoice", null);
        kept.set("remainamount", 5000);
        JSONObject request = example("red-part");
        // The partial line loses units, quantity and price, so only its amounts remain for
        // matching.
        request.getJSONArray("invoiceDetail").getJSONObject(0).fluentRemove("units").fluentRemove("quantity").fluentRemove("price");
        assertTrue(call(CODE, "KINGDEECLOUD", request).getBooleanValue("success"));
        // no blue line keeps more than the invoice has left
        assertEquals(0, new BigDecimal("1000").compareTo(blue().getBigDecimal("remainredamount")));
        assertEquals(0, new BigDecimal("1000").compareTo(blue().getDynamicObjectCollection("items").get(0).getBigDecimal("itemremainredamount")));
    }

    @Test
    void buyerMustConfirmAfterDeducting() throws Exception {
        DynamicObject kept = DataStore.find("platform_invoice", new QFilter("invoiceno", "=", BLUE_NO).toArray()).get(0);
        // vatuse "01" on the platform row stops the request with 3308. The form is stored with
        // status "02" in both form tables, no red invoice is created, and the blue stays at "0".
        kept.set("vatuse", "01");
        JSONObject answer = call(CODE, "KINGDEECLOUD", example("red-whole"));
        assertEquals("3308", answer.getString("errorCode"));
        DynamicObject form = DataStore.find("sim_red_confirm_bill", new QFilter("billno", "=", "ALLE-RED-001").toArray()).get(0);
        assertEquals("02", form.getString("confirmstatus"));
        assertEquals("02", DataStore.find("platform_red_confirm", null).get(0).getString("status"));
        assertTrue(invoices("ALLE-RED-001").isEmpty());
        assertEquals("0", blue().getString("invoicestatus"));
    }

    @Test
    void requestChecks() throws Exception {
        // Each case starts from a fresh example so only one thing is wrong at a time: type 03, a
        // missing redReason, an unknown invoiceNo (20033), reason 01 on a partial red, and a
        // positive amount of 4000.
        JSONObject request = example("red-whole");
        request.put("invoiceType", "03");
        assertTrue(call(CODE, "KINGDEECLOUD", request).getString("message").contains("发票种类"));
        request = example("red-whole");
        request.remove("redReason");
        assertTrue(call(CODE, "KINGDEECLOUD", request).getString("message").contains("红冲原因"));
        request = example("red-whole");
        request.put("invoiceNo", "26440000000000000099");
        assertEquals("20033", call(CODE, "KINGDEECLOUD", request).getString("errorCode"));
        request = example("red-part");
        request.put("redReason", "01");
        assertTrue(call(CODE, "KINGDEECLOUD", request).getString("message").contains("不能部分红冲"));
        request = example("red-part");
        request.getJSONArray("invoiceDetail").getJSONObject(0).put("amount", 4000);
        request.put("totalAmount", 4000);
        assertTrue(call(CODE, "KINGDEECLOUD", request).getString("message").contains("应小于等于0"));
        // None of the refused requests leaves a form behind, and the only sim_vatinvoice row is
        // still the blue.
        assertEquals(0, DataStore.find("sim_red_confirm_bill", null).size());
        assertEquals(1, DataStore.find("sim_vatinvoice", null).size());
    }
}
