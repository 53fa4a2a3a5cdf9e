/*
 * Tests the shared open-API entry and several foundation interfaces: request validation, business
 * system checks, device and invoice stock queries, callback configuration setup and single bill
 * lookup. Most requests go through call from ApiTestSupport; the first checks instead pass a raw
 * parameter map to OpenApiPlugin.doCustomService. Each test starts from foundation.json.
 */
package kd.imc.sim;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.sim.formplugin.openapi.OpenApiPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FoundationApiTest extends ApiTestSupport {

    @BeforeEach
    void data() throws Exception {
        load("/foundation.json");
    }

    @Test
    void entryChecksRequestSystemAndInterface() throws Exception {
        // The map lacks interfaceCode, so the message names that field; then interfaceCode is
        // added and data is removed, and the message names data.
        Map<String, Object> params = new HashMap<>();
        params.put("businessSystemCode", "KINGDEECLOUD");
        params.put("data", "e30=");
        assertTrue(new OpenApiPlugin().doCustomService(params).getMessage().contains("interfaceCode"));
        params.put("interfaceCode", "FIND.EQUIPMENT");
        params.remove("data");
        assertTrue(new OpenApiPlugin().doCustomService(params).getMessage().contains("data"));

        // An unregistered system code is echoed in the message, the OLD01 call fails, and an
        // unknown interface code gets the unsupported-interface message.
        assertTrue(call("FIND.EQUIPMENT", "NOSUCH", "x").getString("message").contains("NOSUCH"));
        assertFalse(call("FIND.EQUIPMENT", "OLD01", "x").getBooleanValue("success"));
        assertTrue(call("NO.SUCH.CODE", "KINGDEECLOUD", new JSONObject()).getString("message").contains("不支持的接口"));

        // a registered system: AES both ways (the start encodes and decodes with its key)
        JSONObject stock = call("INVOICE.STOCK.QUERY", "ERP01",
                JSON.parseObject("{\"taxNo\":\"91440300MA5TEST01X\",\"deviceNo\":\"661234567891\"}"));
        // data holds the encoded reply, so it does not start with a brace, while decodedData holds
        // the JSON; after all the calls in this test, exactly one bdm_api_log row exists.
        assertTrue(stock.getBooleanValue("success"));
        assertFalse(stock.getString("data").startsWith("{"));
        assertEquals(120, JSON.parseObject(stock.getString("decodedData")).getIntValue("normalPaperInvoiceStock"));
        assertEquals(1, DataStore.find("bdm_api_log", null).size());
    }

    @Test
    void findEquipment() throws Exception {
        // The tax number is sent in lower case and still matches, giving two devices; quota comes
        // back with two decimals.
        JSONObject ok = call("FIND.EQUIPMENT", "KINGDEECLOUD", JSON.parseObject("{\"sellerTaxpayerId\":\"91440300ma5test01x\"}"));
        JSONArray devices = JSON.parseArray(ok.getString("decodedData"));
        assertEquals(2, devices.size());
        assertEquals("50000.00", devices.getJSONObject(0).getJSONArray("terminalList").getJSONObject(1).getString("quota"));
        // narrowed by the org's device list
        JSONObject byOrg = call("FIND.EQUIPMENT", "KINGDEECLOUD",
                JSON.parseObject("{\"sellerTaxpayerId\":\"91440300MA5TEST01X\",\"orgCode\":\"ORG01\"}"));
        assertEquals(1, JSON.parseArray(byOrg.getString("decodedData")).size());
        // an org with no device list is reported as such
        DataStore.get("bdm_org", 31).set("devlist_tag", null);
        assertEquals("1102", call("FIND.EQUIPMENT", "KINGDEECLOUD",
                JSON.parseObject("{\"sellerTaxpayerId\":\"91440300MA5TEST01X\",\"orgCode\":\"ORG01\"}")).getString("errorCode"));
        // A two-character tax number fails.
        JSONObject bad = call("FIND.EQUIPMENT", "KINGDEECLOUD", JSON.parseObject("{\"sellerTaxpayerId\":\"12\"}"));
        assertFalse(bad.getBooleanValue("success"));
    }

    @Test
    void invoiceStockQuery() throws Exception {
        // An unknown tax number fails; in the type list 004,999 the second type is invalid, so the
        // query fails.
        JSONObject unknown = call("INVOICE.STOCK.QUERY", "KINGDEECLOUD",
                JSON.parseObject("{\"taxNo\":\"91440300MA5OTHER9X\",\"deviceNo\":\"661234567891\"}"));
        assertFalse(unknown.getBooleanValue("success"));
        JSONObject badType = call("INVOICE.STOCK.QUERY", "KINGDEECLOUD",
                JSON.parseObject("{\"taxNo\":\"91440300MA5TEST01X\",\"invoiceType\":\"004,999\"}"));
        assertFalse(badType.getBooleanValue("success"));
        // a valid type does not skip the device check
        assertEquals("1206", call("INVOICE.STOCK.QUERY", "KINGDEECLOUD",
                JSON.parseObject("{\"taxNo\":\"91440300MA5TEST01X\",\"deviceNo\":\"999999999999\",\"invoiceType\":\"004\"}"))
                .getString("errorCode"));
    }

    @Test
    void callbackConfigInit() throws Exception {
        // Creates exactly one eas_callback_config row.
        assertTrue(call("EAS.CALLBACK.CONFIG.INIT", "EAS", JSON.parseObject("{\"url\":\"http://127.0.0.1:1/eas\"}"))
                .getBooleanValue("success"));
        assertEquals(1, DataStore.find("invsm_param_configuration",
                new QFilter("config_type", "=", "eas_callback_config").toArray()).size());

        // Calling the init twice leaves a single fpyiv_conifg row that holds the second url, u2,
        // even though the second call has no acctId.
        call("XK.CALLBACK.CONFIG.INIT", "XKQJ", JSON.parseObject("{\"url\":\"u1\",\"acctId\":\"a1\"}"));
        call("XK.CALLBACK.CONFIG.INIT", "XKQJ", JSON.parseObject("{\"url\":\"u2\"}"));
        List<DynamicObject> rows = DataStore.find("invsm_param_configuration",
                new QFilter("config_type", "=", "fpyiv_conifg").toArray());
        assertEquals(1, rows.size());
        assertEquals("u2", rows.get(0).getString("config_value"));
    }

    @Test
    void billQueryOne() throws Exception {
        // For BILL-0001 in ORG01, decodedData is the string 61; without billNo the call fails.
        assertEquals("61", call("BILL.QUERY.ONE", "KINGDEECLOUD",
                JSON.parseObject("{\"orgNumber\":\"ORG01\",\"billNo\":\"BILL-0001\"}")).getString("decodedData"));
        assertFalse(call("BILL.QUERY.ONE", "KINGDEECLOUD", JSON.parseObject("{\"orgNumber\":\"ORG01\"}"))
                .getBooleanValue("success"));
    }
}
