/*
 * Drives the motor-vehicle invoice services through `call`: opening, cancelling, the print page,
 * certificate queries and red invoices. The tests check the JSON answers together with the records
 * each service leaves in `sim_vatinvoice_vehicles`, `platform_invoice`, `sim_red_confirm_bill` and
 * `sim_vatinvoice`. Later steps read the invoice code and number that an earlier open stored, so
 * opening comes first within a test. Repeating an open or red call with the same key returns the
 * existing invoice instead of adding another.
 */
package kd.imc.sim.vehicle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.ApiTestSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The motor-vehicle invoice services through OpenApiPlugin. */
class VehicleApiTest extends ApiTestSupport {

    /**
     * The seller tax number in every open request and as `sellerTaxpayerId` in cancels.
     */
    private static final String TAX = "91440300MA5TEST01X";

    /**
     * Three %s slots, filled in order with the serial number (stored as `billno`), the invoice
     * type and the recipient phone. A total of 113000 at rate 0.13 gives a net of 113000 / 1.13 =
     * 100000 and a tax of 13000.
     */
    private static final String OPEN = "{\"serialNo\":\"%s\",\"invoiceType\":\"%s\",\"salerTaxNo\":\"" + TAX + "\","
            + "\"salerName\":\"深圳测试汽车销售有限公司\",\"buyerName\":\"王五\",\"vehicleType\":\"轿车\",\"brandModel\":\"SVW71810BU\","
            + "\"vehicleNo\":\"LSVAU2180N2000001\",\"engineNo\":\"EA211-0001\",\"totalAmount\":113000,\"taxRate\":\"0.13\","
            + "\"recipientPhone\":\"%s\"}";

    @BeforeEach
    void data() throws Exception {
        // Reloaded before every test, since opens, cancels and reds add or change vehicle and
        // platform records.
        load("/vehicle.json");
    }

    /**
     * Returns every vehicle invoice whose `billno` equals the given serial number; an empty list
     * means nothing was saved.
     */
    private static List<DynamicObject> vehicles(String billNo) {
        return DataStore.find("sim_vatinvoice_vehicles", new QFilter("billno", "=", billNo).toArray());
    }

    @Test
    void open() throws Exception {
        // The buyer tax number and seller phone are absent from the request, yet the answer
        // carries them. The saved record has `issuestatus` 0, the answered invoice number and the
        // device number as `jqbh`, with one `platform_invoice` row.
        JSONObject ok = call("VEHICLE.INVOICE.OPEN", String.format(OPEN, "VH-001", "005", "13912345678"));
        assertEquals("开票成功", ok.getString("message"), ok.toJSONString());
        JSONObject invoice = JSON.parseObject(ok.getString("decodedData"));
        assertEquals("440301199001011234", invoice.getString("buyerTaxNo"));
        assertEquals("0755-88886666", invoice.getString("salerPhone"));
        assertEquals(0, invoice.getBigDecimal("totalTax").compareTo(new java.math.BigDecimal("13000")));
        DynamicObject saved = vehicles("VH-001").get(0);
        assertEquals("0", saved.getString("issuestatus"));
        assertEquals(invoice.getString("invoiceNo"), saved.getString("invoiceno"));
        assertEquals("661234567890", saved.getString("jqbh"));
        assertEquals(1, DataStore.find("platform_invoice", new QFilter("invoiceno", "=", saved.getString("invoiceno")).toArray()).size());
        // the same serial number again answers the issued invoice without issuing another
        JSONObject again = call("VEHICLE.INVOICE.OPEN", String.format(OPEN, "VH-001", "005", "13912345678"));
        assertEquals(saved.getString("invoiceno"), JSON.parseObject(again.getString("decodedData")).getString("invoiceNo"));
        assertEquals(1, DataStore.find("platform_invoice", null).size());
        // a bad phone number is refused and nothing is saved
        JSONObject badPhone = call("VEHICLE.INVOICE.OPEN", String.format(OPEN, "VH-002", "005", "12345"));
        assertEquals("2012", badPhone.getString("errorCode"));
        assertTrue(vehicles("VH-002").isEmpty());
        // a missing vehicle type fails the openinvoice operation's check
        JSONObject noType = call("VEHICLE.INVOICE.OPEN", String.format(OPEN, "VH-003", "005", "").replace("轿车", ""));
        assertEquals("7001", noType.getString("errorCode"));
        assertTrue(noType.getString("message").contains("车辆类型"));
        // a paper vehicle invoice is issued on its device without any e-tax account
        DataStore.delete("bdm_einvoice_account", null);
        assertEquals("开票成功", call("VEHICLE.INVOICE.OPEN", String.format(OPEN, "VH-004", "005", "")).getString("message"));
    }

    @Test
    void cancel() throws Exception {
        String invoiceNo = JSON.parseObject(call("VEHICLE.INVOICE.OPEN", String.format(OPEN, "VH-001", "005", ""))
                .getString("decodedData")).getString("invoiceNo");
        String code = vehicles("VH-001").get(0).getString("invoicecode");
        String cancel = "{\"sellerTaxpayerId\":\"" + TAX + "\",\"invoiceCode\":\"%s\",\"invoiceNumber\":\"%s\","
                + "\"canceler\":\"张三\",\"abolishReason\":\"%s\"}";
        // The cancel answers `invoiceStatus` 2, stores the canceller as `invalider`, and sets the
        // platform row to 6.
        JSONObject done = call("VEHICLE.INVOICE.CANCEL", String.format(cancel, code, invoiceNo, "开票有误"));
        assertEquals("2", JSON.parseObject(done.getString("decodedData")).getString("invoiceStatus"), done.toJSONString());
        assertEquals("张三", vehicles("VH-001").get(0).getString("invalider"));
        assertEquals("6", DataStore.find("platform_invoice", new QFilter("invoiceno", "=", invoiceNo).toArray()).get(0).getString("status"));
        // again: already cancelled; an invoice of an earlier month cannot be cancelled
        assertTrue(call("VEHICLE.INVOICE.CANCEL", String.format(cancel, code, invoiceNo, "开票有误")).getBooleanValue("success"));
        assertEquals("3008", call("VEHICLE.INVOICE.CANCEL", String.format(cancel, "044032600511", "00000077", "开票有误")).getString("errorCode"));

        // an all-electronic paper vehicle invoice is issued with a code and cancelled on the e-tax platform, for one of its four reasons
        call("VEHICLE.INVOICE.OPEN", String.format(OPEN, "VH-E01", "87xdp", ""));
        DynamicObject allE = vehicles("VH-E01").get(0);
        // The reason slot is filled with the text %s, so the template keeps one placeholder for
        // the reason tried next.
        String paper = String.format(cancel, allE.getString("invoicecode"), allE.getString("invoiceno"), "%s");
        // For type 87xdp an unlisted reason is answered 3009; "其他" succeeds and sets
        // `invoicestatus` 2 and the platform row to 6.
        assertEquals("3009", call("VEHICLE.INVOICE.CANCEL", String.format(paper, "随便")).getString("errorCode"));
        assertTrue(call("VEHICLE.INVOICE.CANCEL", String.format(paper, "其他")).getBooleanValue("success"));
        assertEquals("2", vehicles("VH-E01").get(0).getString("invoicestatus"));
        assertEquals("6", DataStore.find("platform_invoice", new QFilter("invoicetype", "=", "87xdp").toArray()).get(0).getString("status"));
    }

    @Test
    void printPage() throws Exception {
        // The answer's URL carries a `vechiclePrint` key, which the regex cuts out; `CacheHelper`
        // holds the value "91" under that key.
        JSONObject page = call("VEHICLE.INVOICE.PRINT.PAGE", "{\"invoiceNo\":\"00000077\"}");
        String url = JSON.parseObject(page.getString("decodedData")).getString("url");
        assertTrue(url.startsWith("https://imc.example.com/ierp/index.html?userId=Guest&formId=sim_vatinvoice_vehicles&vechiclePrint="), url);
        String uuid = url.replaceAll(".*vechiclePrint=([^&]+).*", "$1");
        assertEquals("91", CacheHelper.get(uuid));
        // A non-matching `invoiceCode` is answered 7005, and an empty request 7004.
        assertEquals("7005", call("VEHICLE.INVOICE.PRINT.PAGE", "{\"invoiceNo\":\"00000077\",\"invoiceCode\":\"1\"}").getString("errorCode"));
        assertEquals("7004", call("VEHICLE.INVOICE.PRINT.PAGE", "{}").getString("errorCode"));
    }

    @Test
    void certificateQuery() throws Exception {
        // The first chassis returns certificate data, with the weight as a four-decimal string.
        // The second is refused because a vehicle invoice was already issued for it.
        JSONObject rpa = call("VEHICLE.INFO.QUERY", "{\"taxNo\":\"" + TAX + "\",\"chassisNo\":\"LSVAU2180N2000001\"}");
        JSONObject info = JSON.parseObject(rpa.getString("decodedData"));
        assertEquals("上汽大众汽车有限公司", info.getString("manufacturer"));
        assertEquals("1.5000", info.getString("vehicleWeight"));
        JSONObject refused = call("VEHICLE.INFO.QUERY", "{\"taxNo\":\"" + TAX + "\",\"chassisNo\":\"LSVAU2180N2000002\"}");
        assertTrue(refused.getString("message").contains("已开具过机动车发票"));
        // the Leqi channel
        JSONObject leqi = call("VEHICLE.INFO.QUERY", "{\"taxNo\":\"91440300MA5LEQI003\",\"chassisNo\":\"LSVAU2180N2000001\"}");
        assertEquals("WDH123456789", JSON.parseObject(leqi.getString("decodedData")).getString("complianceNo"));
        assertTrue(call("VEHICLE.INFO.QUERY", "{\"taxNo\":\"91440300MA5LEQI003\",\"chassisNo\":\"LSVAU2180N2000009\"}")
                .getString("message").contains("未查询到车辆合格证信息"));
        // A query without `chassisNo` is answered 6015, and two certificate records remain in the
        // store.
        assertEquals("6015", call("VEHICLE.INFO.QUERY", "{\"taxNo\":\"" + TAX + "\"}").getString("errorCode"));
        assertEquals(2, DataStore.find("platform_vehicle_certificate", null).size());
    }

    @Test
    void red() throws Exception {
        call("VEHICLE.INVOICE.OPEN", String.format(OPEN, "VH-001", "005", ""));
        DynamicObject blue = vehicles("VH-001").get(0);
        String request = "{\"invoiceCode\":\"" + blue.getString("invoicecode") + "\",\"invoiceNo\":\"" + blue.getString("invoiceno") + "\"}";
        // The red total is -113000 and names the blue number as its original. The blue record goes
        // to status 3 and stores the red number in its `originalinvoiceno`, and the blue platform
        // row also goes to 3.
        JSONObject red = JSON.parseObject(call("VEHICLE.INVOICE.RED", request).getString("decodedData"));
        assertEquals(0, red.getBigDecimal("totalAmount").compareTo(new java.math.BigDecimal("-113000")));
        assertEquals(blue.getString("invoiceno"), red.getString("originalInvoiceNo"));
        assertEquals("3", vehicles("VH-001").get(0).getString("invoicestatus"));
        assertEquals(red.getString("invoiceNo"), vehicles("VH-001").get(0).getString("originalinvoiceno"));
        assertEquals("3", DataStore.find("platform_invoice", new QFilter("invoiceno", "=", blue.getString("invoiceno")).toArray()).get(0).getString("status"));
        // again: the red invoice already issued is answered
        assertEquals(red.getString("invoiceNo"), JSON.parseObject(call("VEHICLE.INVOICE.RED", request).getString("decodedData")).getString("invoiceNo"));
        assertEquals(2, vehicles("VH-001").size() + vehicles("VH-001_red").size());
        // a cancelled invoice is not red-lettered; an unknown one is not found
        DynamicObject old = DataStore.find("sim_vatinvoice_vehicles", new QFilter("billno", "=", "VH-OLD").toArray()).get(0);
        // VH-OLD is marked 2 and saved, so the red call on its code and number is refused as
        // cancelled; an unknown number is answered 4001.
        old.set("invoicestatus", "2");
        DataStore.save(old);
        JSONObject cancelled = call("VEHICLE.INVOICE.RED", "{\"invoiceCode\":\"044032600511\",\"invoiceNo\":\"00000077\"}");
        assertEquals("该发票已作废，不能红冲。", cancelled.getString("message"));
        assertEquals("4001", call("VEHICLE.INVOICE.RED", "{\"invoiceNo\":\"99\"}").getString("errorCode"));

        // an all-electronic vehicle invoice: a red confirmation bill is applied for and its red invoice submitted
        String eNo = JSON.parseObject(call("VEHICLE.INVOICE.OPEN", String.format(OPEN, "VH-E1", "83xdp", ""))
                .getString("decodedData")).getString("invoiceNo");
        // Type 83xdp is stored with `buyerproperty` 0. Its red call uses an empty `invoiceCode`
        // and needs a red reason, since an empty reason is refused.
        assertEquals("0", vehicles("VH-E1").get(0).getString("buyerproperty"));
        String eRed = "{\"invoiceCode\":\"\",\"invoiceNo\":\"" + eNo + "\",\"redReason\":\"%s\"}";
        assertTrue(call("VEHICLE.INVOICE.RED", String.format(eRed, "")).getString("message").contains("红冲原因不能为空"));
        JSONObject submitted = call("VEHICLE.INVOICE.RED", String.format(eRed, "2"));
        assertEquals("红冲成功。", submitted.getString("message"));
        assertEquals(eNo, JSON.parseObject(submitted.getString("decodedData")).getString("originalInvoiceNo"));
        DynamicObject form = DataStore.find("sim_red_confirm_bill", new QFilter("originalinvoiceno", "=", eNo).toArray()).get(0);
        // the form carries the red reason's platform code and the vehicle's one line; its red invoice is issued
        assertEquals("01", form.getString("redreason"));
        assertEquals("轿车", form.getDynamicObjectCollection("items").get(0).getString("goodsname"));
        DynamicObject redE = DataStore.find("sim_vatinvoice", new QFilter("originalinvoiceno", "=", eNo).toArray()).get(0);
        assertEquals("0", redE.getString("issuestatus"));
        assertEquals(0, redE.getDynamicObjectCollection("items").get(0).getBigDecimal("amount").compareTo(new java.math.BigDecimal("-100000")));
    }
}
