/*
 * Exercises the ALLE.INVOICE.OPEN API from request to stored invoice. Each test loads
 * /alle-open.json, sends a request body read from an example file through call, and then reads
 * back the sim_vatinvoice record saved under the bill number, with its lines and totals, and any
 * platform_invoice record. Failing cases start from a fresh copy of an example and change one
 * field at a time, so each answer reflects a single fault. They use their own serial numbers and
 * check afterwards that nothing was saved under them.
 */
package kd.imc.sim.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.sim.ApiTestSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ALLE.INVOICE.OPEN: checks, pending sim_vatinvoice, issue through the platform stand-in. */
class InvoiceOpenAllETest extends ApiTestSupport {

    /**
     * The API code sent with every call in this class.
     */
    private static final String CODE = "ALLE.INVOICE.OPEN";

    @BeforeEach
    void data() throws Exception {
        load("/alle-open.json");
    }

    /** The request body of an example file under examples/alle-open (tests run in the project directory). */
    private static JSONObject example(String name) throws IOException {
        // The path is relative, so it resolves against the working directory. The
        // try-with-resources closes the stream even when parsing fails.
        try (InputStream in = Files.newInputStream(Paths.get("examples/alle-open", name + ".json"))) {
            // Reads the whole file as UTF-8 and returns only its "data" object, the request body.
            // Each call parses the file anew, so a test may change the result without affecting
            // later calls.
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }

    private static DynamicObject invoice(String billNo) {
        // Returns the first record with that bill number, or null when nothing was saved. The
        // failure checks rely on the null to show that a refused request stored no invoice.
        List<DynamicObject> found = DataStore.find("sim_vatinvoice", new QFilter("billno", "=", billNo).toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    void openTwoLinesIssuedAndNumbered() throws Exception {
        // On success, decodedData carries the bill number. The stored invoice then has issuestatus
        // "0", unlike the "2" left by the risk-control stop.
        JSONObject answer = call(CODE, "KINGDEECLOUD", example("invoice-open"));
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        assertEquals("ALLE-OPEN-001", answer.getString("decodedData"));
        DynamicObject inv = invoice("ALLE-OPEN-001");
        assertEquals("0", inv.getString("issuestatus"));
        assertEquals("10xdp", inv.getString("invoicetype"));
        // Only the length of the invoice number, 20 characters, is checked, because the value is
        // assigned during issuing.
        assertEquals(20, inv.getString("invoiceno").length());
        assertEquals("张三", inv.getString("drawer"));
        // compareTo is used rather than equals, so a scale difference such as 9000 against 9000.00
        // does not fail the check.
        assertEquals(0, new BigDecimal("9000").compareTo(inv.getBigDecimal("invoiceamount")));
        // the second line's tax is computed from amount and rate
        assertEquals(0, new BigDecimal("1100").compareTo(inv.getBigDecimal("totaltax")));
        assertEquals("*信息技术服务*软件实施", inv.getDynamicObjectCollection("items").get(1).getString("goodsname"));
        // Exactly one platform_invoice record carries the new number, so issuing happened once.
        assertEquals(1, DataStore.find("platform_invoice", new QFilter("invoiceno", "=", inv.getString("invoiceno")).toArray()).size());
        // the same serial number again
        assertEquals("6008", call(CODE, "KINGDEECLOUD", example("invoice-open")).getString("errorCode"));
    }

    @Test
    void buildingServiceFromTaxInclusiveAmount() throws Exception {
        // This one request object is changed step by step below, so each later call differs from
        // the last by the field just set or removed.
        JSONObject request = example("invoice-open-build");
        assertTrue(call(CODE, "KINGDEECLOUD", request).getBooleanValue("success"));
        DynamicObject inv = invoice("ALLE-OPEN-002");
        assertEquals("E03", inv.getString("specialtype"));
        assertEquals("08xdp", inv.getString("invoicetype"));
        assertEquals("南山科技园二期", inv.getString("buildingname"));
        assertEquals(0, new BigDecimal("100000").compareTo(inv.getBigDecimal("invoiceamount")));
        // Tax of 9000 on an amount of 100000 is 9 percent, the split the API made from the
        // tax-inclusive amount in the example.
        assertEquals(0, new BigDecimal("9000").compareTo(inv.getBigDecimal("totaltax")));

        // A new serial number keeps these calls apart from the saved ALLE-OPEN-002. The final
        // check shows that none of them saved ALLE-OPEN-004.
        request.put("serialNo", "ALLE-OPEN-004");
        request.getJSONObject("buildInfo").put("simpleAddress", "火星省");
        // An unknown simpleAddress answers 6027 and a missing buildInfo answers 6026. A
        // crossCitySign outside the accepted values is refused with a message containing that
        // field's label.
        assertEquals("6027", call(CODE, "KINGDEECLOUD", request).getString("errorCode"));
        request.remove("buildInfo");
        assertEquals("6026", call(CODE, "KINGDEECLOUD", request).getString("errorCode"));
        request.put("buildInfo", JSON.parseObject("{\"buildingName\":\"X\",\"simpleAddress\":\"广东省深圳市南山区\",\"detailAddress\":\"Y\",\"crossCitySign\":\"maybe\"}"));
        assertTrue(call(CODE, "KINGDEECLOUD", request).getString("message").contains("跨地市标志"));
        assertEquals(null, invoice("ALLE-OPEN-004"));
    }

    @Test
    void requestChecks() throws Exception {
        // The example with no detail lines is refused with a message.
        assertTrue(call(CODE, "KINGDEECLOUD", example("invoice-open-no-lines")).getString("message").contains("没有传入明细"));

        JSONObject request = example("invoice-open");
        request.put("serialNo", "ALLE-OPEN-009");
        // Every block below uses ALLE-OPEN-009, and the last assertion shows that none of them
        // saved an invoice.
        request.remove("sellerBankAccount");
        assertEquals("6004", call(CODE, "KINGDEECLOUD", request).getString("errorCode"));
        request = example("invoice-open");
        request.put("serialNo", "ALLE-OPEN-009");
        request.put("account", "19900000000");
        assertTrue(call(CODE, "KINGDEECLOUD", request).getString("message").contains("不存在开票账号"));
        request = example("invoice-open");
        request.put("serialNo", "ALLE-OPEN-009");
        request.getJSONArray("invoiceDetail").getJSONObject(0).put("taxAmount", 1000);
        assertEquals("1006", call(CODE, "KINGDEECLOUD", request).getString("errorCode"));
        request.getJSONArray("invoiceDetail").getJSONObject(0).put("revenueCode", "1999999999999999999");
        assertEquals("6024", call(CODE, "KINGDEECLOUD", request).getString("errorCode"));
        request = example("invoice-open");
        request.put("serialNo", "ALLE-OPEN-009");
        // invoiceType 01 together with naturalPersonFlag Y answers 2050. Switching the seller to a
        // taxpayer id without issuing rights then gives the permission message instead.
        request.put("invoiceType", "01");
        request.put("naturalPersonFlag", "Y");
        assertEquals("2050", call(CODE, "KINGDEECLOUD", request).getString("errorCode"));
        request.put("sellerTaxpayerId", "91440300MA5NOAUTH1");
        assertTrue(call(CODE, "KINGDEECLOUD", request).getString("message").contains("未开通开票权限"));
        assertEquals(null, invoice("ALLE-OPEN-009"));
    }

    @Test
    void riskControlStopsIssuing() throws Exception {
        // The rule is saved for org 0 with action "1" and enable "1". Its maxamount of 10000 is
        // below the example's tax-inclusive total, 9000 + 1100 = 10100, which is the figure the
        // message reports.
        DynamicObject rule = new DynamicObject(new DynamicObjectType("sim_risk_control_rule"));
        rule.set("number", "R1");
        rule.set("org", 0L);
        rule.set("action", "1");
        rule.set("enable", "1");
        rule.set("maxamount", new BigDecimal("10000"));
        DataStore.save(rule);
        JSONObject answer = call(CODE, "KINGDEECLOUD", example("invoice-open"));
        assertEquals("4012", answer.getString("errorCode"));
        assertTrue(answer.getString("message").contains("10100"));
        // saved as pending, not issued; the hit is recorded
        assertEquals("2", invoice("ALLE-OPEN-001").getString("issuestatus"));
        assertEquals(1, DataStore.find("sim_risk_control_record", new QFilter("billno", "=", "ALLE-OPEN-001").toArray()).size());
        // There is no platform_invoice record at all, so nothing reached issuing.
        assertEquals(0, DataStore.find("platform_invoice", null).size());
        // sent again once the rule is off: only this org's pending invoice is replaced, another org's with that number stays
        rule.set("enable", "0");
        DataStore.save(rule);
        // A record with the same bill number but orgid 99 is saved before the resend. The count of
        // 2 afterwards means this org's pending invoice was replaced, not added to, and org 99's
        // record was kept.
        DynamicObject other = new DynamicObject(new DynamicObjectType("sim_vatinvoice"));
        other.set("billno", "ALLE-OPEN-001");
        other.set("orgid", 99L);
        DataStore.save(other);
        assertTrue(call(CODE, "KINGDEECLOUD", example("invoice-open")).getBooleanValue("success"));
        assertEquals(2, DataStore.find("sim_vatinvoice", new QFilter("billno", "=", "ALLE-OPEN-001").toArray()).size());
    }

    @Test
    void discountLineGetsItsTax() throws Exception {
        JSONObject request = example("invoice-open");
        request.getJSONArray("invoiceDetail").getJSONObject(1).put("discountAmount", 100);
        assertTrue(call(CODE, "KINGDEECLOUD", request).getBooleanValue("success"));
        DynamicObject inv = invoice("ALLE-OPEN-001");
        assertEquals(0, new BigDecimal("8900").compareTo(inv.getBigDecimal("invoiceamount")));
        assertEquals(0, new BigDecimal("1094").compareTo(inv.getBigDecimal("totaltax")));
        assertEquals(0, new BigDecimal("-6").compareTo(inv.getDynamicObjectCollection("items").get(2).getBigDecimal("tax")));
    }
}
