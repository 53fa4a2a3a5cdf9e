/*
 * Drives the invoice API codes INVOICE.OPEN, INVOICE.CANCEL, INVOICE.QUERY, QUICK.RED.INVOICE,
 * EMAIL.AND.MSG.RESEND and INVOICE.ACCOUNTING.QUERY through call, then checks both the JSON answer
 * and the rows left in DataStore. Before each test, setUp reloads /invoice.json with ${NOW} filled
 * in, so every test starts from the same stored invoices, orgs and platform rows. The helpers
 * invoice, line and invoiceVo build lookups and request bodies. Tests change stored rows directly
 * between calls, with set, save and copy, to steer the services into one branch after another, so
 * the order of steps inside a test matters.
 */
package kd.imc.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;

/** Invoice services (area B): open, cancel, query, quick red, e-mail/SMS resend, accounting status. */
class InvoiceApiTest extends ApiTestSupport {

    /**
     * Seller tax number placed in every body built by invoiceVo and in every query body of this
     * class.
     */
    private static final String SELLER = "91440300MA5TEST01X";

    @BeforeEach
    void setUp() throws Exception {
        // The resource is read in full as UTF-8 text so the placeholder can be replaced before
        // load sees it; a missing resource leaves in null and fails at readAllBytes.
        try (InputStream in = InvoiceApiTest.class.getResourceAsStream("/invoice.json")) {
            // Every ${NOW} in the data gets the moment of loading in yyyy-MM-dd HH:mm:ss form, so
            // those rows carry the current date instead of a fixed one.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            load(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${NOW}", now));
        }
    }

    /**
     * Returns the first sim_vatinvoice row whose field equals value, or null when none matches;
     * the null lets a test assert that a rejected request such as T-003 saved nothing.
     */
    private static DynamicObject invoice(String field, Object value) {
        List<DynamicObject> found = DataStore.find("sim_vatinvoice", new QFilter(field, "=", value).toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Builds one detail line from a JSON template. The amount is inserted without quotes, so it
     * parses as a number, while quantity, price and taxRate stay strings. The open test expects
     * the stored goods name to come back with a class prefix such as *信息技术服务* in front of the
     * given name.
     */
    private static JSONObject line(String name, String quantity, String price, String amount, String rate) {
        return JSON.parseObject(String.format("{\"goodsName\":\"%s\",\"revenueCode\":\"3040201000000000000\","
                + "\"quantity\":\"%s\",\"price\":\"%s\",\"amount\":%s,\"taxRate\":\"%s\"}", name, quantity, price, amount, rate));
    }

    /**
     * Wraps detail lines into an open-request body with includeTaxFlag 0 and the buyer, drawer and
     * mail taken from a template; serialNo becomes the stored billno that invoice("billno", …)
     * looks up.
     */
    private static JSONObject invoiceVo(String serialNo, String type, JSONObject... lines) {
        JSONObject vo = JSON.parseObject("{\"invoiceProperty\":0,\"includeTaxFlag\":0,\"buyerName\":\"广州采购有限公司\","
                + "\"drawer\":\"张三\",\"buyerRecipientMail\":\"ap@buyer.example.com\"}");
        vo.put("serialNo", serialNo);
        vo.put("invoiceType", type);
        vo.put("sellerTaxpayerId", SELLER);
        // The cast makes List.of build a list of Object, which the JSONArray constructor takes;
        // without it the list would be typed as JSONObject.
        vo.put("invoiceDetail", new JSONArray(List.of((Object[]) lines)));
        return vo;
    }

    @Test
    void openSavesValidatesAndIssuesABatch() throws Exception {
        // an org without a default device issues on the first enabled device of its list
        DataStore.get("bdm_org", 31L).set("defaultdev", null);
        // Device ids are listed as 42 then 41; the jqbh expected below is the number of the device
        // the service picks from this list.
        DataStore.get("bdm_org", 31L).set("devlist_tag", "42,41");
        JSONArray request = new JSONArray();
        // The two invoices write the tax rate as 6% and as 0.06 and use types 007 and 026, so one
        // batch covers both notations and two invoice types.
        request.add(invoiceVo("T-001", "007", line("技术服务费", "2", "150", "300", "6%")));
        request.add(invoiceVo("T-002", "026", line("运维服务", "1", "200", "200", "0.06")));
        // a lower-case seller tax number names the same seller
        request.getJSONObject(1).put("sellerTaxpayerId", SELLER.toLowerCase());
        // Both invoices go in one call; decodedData is the batch number shared by the request, and
        // it must begin with the client code passed to call.
        JSONObject answer = call("INVOICE.OPEN", "KINGDEECLOUD", request);
        assertTrue(answer.getBoolean("success"), answer.toJSONString());
        String batch = answer.getString("decodedData");
        assertTrue(batch.startsWith("KINGDEECLOUD"));
        DynamicObject paper = invoice("billno", "T-001");
        assertEquals(batch, paper.getString("batchbelong"));
        assertEquals("0", paper.getString("issuestatus"));
        assertEquals("0", paper.getString("invoicestatus"));
        assertEquals("661234567891", paper.getString("jqbh"));
        // Tax follows from the line: 2 × 150 = 300 at 6% gives 18. compareTo is used so that 18.00
        // and 18 count as equal.
        assertEquals(0, paper.getBigDecimal("totaltax").compareTo(new java.math.BigDecimal("18")));
        assertEquals("*信息技术服务*技术服务费", paper.getDynamicObjectCollection("items").get(0).getString("goodsname"));
        DynamicObject electronic = invoice("billno", "T-002");
        // For the 026 invoice, the code and number together must be 20 characters long, and a file
        // URL must be set.
        assertEquals(20, electronic.getString("invoicecode").length() + electronic.getString("invoiceno").length());
        assertFalse(electronic.getString("fileurl").isEmpty());
        // The count covers the whole table, including rows from /invoice.json, so it changes if
        // that data gains rows.
        assertEquals(4, DataStore.find("platform_invoice", null).size());

        // the same serial numbers again: nothing new, the stored batch comes back
        assertEquals(batch, call("INVOICE.OPEN", "KINGDEECLOUD", request).getString("decodedData"));
        // Resubmitting the batch leaves the row count unchanged while returning the earlier batch
        // number.
        assertEquals(4, DataStore.find("sim_vatinvoice", null).size());

        // quantity x price does not match the amount: rejected, nothing saved
        JSONArray bad = new JSONArray();
        // 3 × 100 = 300, but the amount says 250, so the amount check rejects the request before
        // anything is stored.
        bad.add(invoiceVo("T-003", "007", line("技术服务费", "3", "100", "250", "6%")));
        answer = call("INVOICE.OPEN", "KINGDEECLOUD", bad);
        assertEquals(ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getCode(), answer.getString("errorCode"));
        assertEquals(null, invoice("billno", "T-003"));

        // an include-tax flag other than 0 or 1: rejected
        bad.set(0, invoiceVo("T-004", "007", line("技术服务费", "2", "150", "300", "6%")));
        // The line is the same valid one as T-001, so only the flag value 2 can cause this
        // rejection.
        bad.getJSONObject(0).put("includeTaxFlag", 2);
        answer = call("INVOICE.OPEN", "KINGDEECLOUD", bad);
        assertEquals(ApiErrCodeEnum.INVOICE_OPEN_INCLUDETAXFLAG.getCode(), answer.getString("errorCode"));

        // a goods code without a revenue code takes the goods' tax class
        DynamicObject goods = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
        goods.set("number", "SP001");
        goods.set("name", "服务器");
        goods.set("taxcode", DataStore.get("bdm_taxclasscode", 62L));
        DataStore.save(goods);
        JSONObject byCode = line("服务器", "1", "1000", "1000", "0.13");
        byCode.remove("revenueCode");
        bad.set(0, invoiceVo("T-005", "026", byCode.fluentPut("goodsCode", "SP001")));
        assertTrue(call("INVOICE.OPEN", "KINGDEECLOUD", bad).getBoolean("success"));
        // The stored name gains that tax class's prefix, *计算机*, instead of the one the template's
        // revenueCode gives.
        assertEquals("*计算机*服务器", invoice("billno", "T-005").getDynamicObjectCollection("items").get(0).getString("goodsname"));
    }

    @Test
    void cancelOnTheDevice() throws Exception {
        // Cancels code 044032600411, number 00000201. The answer carries the new status and the
        // canceller, and status "6" must reach both the sim_vatinvoice row and platform_invoice
        // row 902.
        JSONObject answer = call("INVOICE.CANCEL", "KINGDEECLOUD", JSON.parseObject(
                "{\"invoiceCode\":\"044032600411\",\"invoiceNumber\":\"00000201\",\"canceler\":\"王五\",\"abolishReason\":\"开票有误\"}"));
        assertTrue(answer.getBoolean("success"), answer.toJSONString());
        JSONObject data = JSON.parseObject(answer.getString("decodedData"));
        assertEquals("6", data.getString("invoiceStatus"));
        assertEquals("王五", data.getString("invalidEr"));
        assertEquals("6", invoice("invoiceno", "00000201").getString("invoicestatus"));
        assertEquals("6", DataStore.get("platform_invoice", 902).getString("status"));

        // no canceller
        answer = call("INVOICE.CANCEL", "KINGDEECLOUD", JSON.parseObject(
                "{\"invoiceCode\":\"044032600101\",\"invoiceNumber\":\"00000101\"}"));
        // This invoice would otherwise hit the device refusal below, so the missing-canceller
        // check is evidently made first and returns its own code.
        assertEquals(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), answer.getString("errorCode"));
        // an electronic invoice: the device refuses, nothing changes
        answer = call("INVOICE.CANCEL", "KINGDEECLOUD", JSON.parseObject(
                "{\"invoiceCode\":\"044032600101\",\"invoiceNumber\":\"00000101\",\"canceler\":\"王五\"}"));
        // The device's refusal comes back as INVOICE_REVOKE_FAIL with its text in message, and the
        // stored status stays "0".
        assertEquals(ApiErrCodeEnum.INVOICE_REVOKE_FAIL.getCode(), answer.getString("errorCode"));
        assertTrue(answer.getString("message").contains("电子发票不能作废"));
        assertEquals("0", invoice("invoiceno", "00000101").getString("invoicestatus"));
    }

    @Test
    void queryOnePageWithDetails() throws Exception {
        // The date range 2026-01-01 to 2099-12-31 with type 026 selects one stored invoice;
        // pageSize 5 bounds the page, which here holds one entry.
        JSONObject answer = call("INVOICE.QUERY", "KINGDEECLOUD", JSON.parseObject("{\"sellerTaxpayerId\":\"" + SELLER
                + "\",\"invoiceDateS\":\"2026-01-01\",\"invoiceDateE\":\"2099-12-31\",\"invoiceType\":\"026\",\"pageSize\":5}"));
        assertTrue(answer.getBoolean("success"), answer.toJSONString());
        JSONArray page = JSON.parseArray(answer.getString("decodedData"));
        assertEquals(1, page.size());
        JSONObject first = page.getJSONObject(0);
        assertEquals("00000101", first.getString("invoiceNo"));
        JSONObject detail = first.getJSONArray("invoiceDetail").getJSONObject(0);
        // Detail values come back as strings, and row numbers start at 1.
        assertEquals("500", detail.getString("price"));
        assertEquals(1, detail.getIntValue("detailRowNo"));
        // an all-electronic invoice with no special type gets none, not a bare "E"
        invoice("invoiceno", "00000101").set("invoicetype", "10xdp");
        // Changing the stored type in place lets the same row answer a query for type 10xdp.
        answer = call("INVOICE.QUERY", "KINGDEECLOUD", JSON.parseObject("{\"sellerTaxpayerId\":\"" + SELLER
                + "\",\"invoiceDateS\":\"2026-01-01\",\"invoiceDateE\":\"2099-12-31\",\"invoiceType\":\"10xdp\"}"));
        assertNull(JSON.parseArray(answer.getString("decodedData")).getJSONObject(0).getString("specialType"));
        // a real-estate lease invoice: its lease rows come back with their fields
        invoice("invoiceno", "00000101").set("specialtype", "E06");
        DynamicObject lease = invoice("invoiceno", "00000101").getDynamicObjectCollection("estatesales").addNew();
        lease.set("saleestateid", "粤2026-0001");
        lease.set("saleprincename", "广东省");
        lease.set("salecityname", "深圳市");
        answer = call("INVOICE.QUERY", "KINGDEECLOUD", JSON.parseObject("{\"sellerTaxpayerId\":\"" + SELLER
                + "\",\"invoiceDateS\":\"2026-01-01\",\"invoiceDateE\":\"2099-12-31\",\"invoiceType\":\"10xdp\"}"));
        JSONObject leaseItem = JSON.parseArray(answer.getString("decodedData")).getJSONObject(0)
                .getJSONArray("eleEstateLeaseItems").getJSONObject(0);
        assertEquals("粤2026-0001", leaseItem.getString("estateId"));
        // simpleAddress is the province name followed by the city name: 广东省 + 深圳市.
        assertEquals("广东省深圳市", leaseItem.getString("simpleAddress"));

        // A start date written with slashes fails the yyyy-MM-dd check and returns
        // INVOICE_QUERY_ERROR_DATEFORMAT.
        answer = call("INVOICE.QUERY", "KINGDEECLOUD", JSON.parseObject("{\"sellerTaxpayerId\":\"" + SELLER
                + "\",\"invoiceDateS\":\"2026/01/01\",\"invoiceDateE\":\"2026-12-31\"}"));
        assertEquals(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), answer.getString("errorCode"));
    }

    @Test
    void quickRedIssuesTheRedInvoiceAndTheBlueFollows() throws Exception {
        // The body is an array of blue invoices to reverse, and redReason 1 is copied onto the red
        // row.
        JSONObject answer = call("QUICK.RED.INVOICE", "KINGDEECLOUD", JSON.parseArray(
                "[{\"invoiceCode\":\"044032600101\",\"invoiceNum\":\"00000101\",\"redReason\":\"1\"}]"));
        assertTrue(answer.getBoolean("success"), answer.toJSONString());
        // The red row is found through originalinvoiceno, which holds the blue's number. Its
        // amount is the negated 1000 of the blue, and its remark names the blue's code.
        DynamicObject red = invoice("originalinvoiceno", "00000101");
        assertEquals("0", red.getString("issuestatus"));
        assertEquals(0, red.getBigDecimal("invoiceamount").compareTo(new java.math.BigDecimal("-1000")));
        assertEquals("1", red.getString("redreason"));
        assertTrue(red.getString("remark").contains("044032600101"));
        DynamicObject blue = invoice("invoiceno", "00000101");
        // The blue ends at status "3" with nothing left to reverse, and platform_invoice row 901
        // follows with status "3".
        assertEquals("3", blue.getString("invoicestatus"));
        assertEquals(0, blue.getBigDecimal("remainredamount").signum());
        assertEquals("3", DataStore.get("platform_invoice", 901).getString("status"));

        answer = call("QUICK.RED.INVOICE", "KINGDEECLOUD", JSON.parseArray(
                "[{\"invoiceCode\":\"044032600101\",\"invoiceNum\":\"99999999\"}]"));
        assertFalse(answer.getBoolean("success"));
        assertEquals("“原蓝票”不存在。", answer.getString("message"));
    }

    @Test
    void resendEmailAndSms() throws Exception {
        // resendtype "2" asks for both mail and SMS. data maps code_number to a result per
        // invoice, and each channel sent adds one platform_message row, two here; pushstatus
        // becomes "1".
        JSONObject answer = call("EMAIL.AND.MSG.RESEND", "KINGDEECLOUD", JSON.parseObject("{\"resendtype\":\"2\",\"params\":"
                + "[{\"invoicecode\":\"044032600101\",\"invoiceno\":\"00000101\",\"phone\":\"13900000000\"}]}"));
        assertEquals("发送成功", answer.getJSONObject("data").getString("044032600101_00000101"), answer.toJSONString());
        assertEquals(2, DataStore.find("platform_message", null).size());
        assertEquals("1", invoice("invoiceno", "00000101").getString("pushstatus"));
        // both asked for, only an e-mail known: the mail goes and counts alone
        invoice("invoiceno", "00000101").set("buyerphone", "");
        answer = call("EMAIL.AND.MSG.RESEND", "KINGDEECLOUD", JSON.parseObject("{\"resendtype\":\"2\",\"params\":"
                + "[{\"invoicecode\":\"044032600101\",\"invoiceno\":\"00000101\"}]}"));
        assertEquals("发送成功", answer.getJSONObject("data").getString("044032600101_00000101"), answer.toJSONString());
        // Only the mail goes out this time, so the count rises from 2 to 3.
        assertEquals(3, DataStore.find("platform_message", null).size());
        assertEquals("1", invoice("invoiceno", "00000101").getString("pushstatus"));

        // resendtype "0" with four semicolon-separated addresses exceeds the limit of three. The
        // answer reports this, and no message row is added.
        answer = call("EMAIL.AND.MSG.RESEND", "KINGDEECLOUD", JSON.parseObject("{\"resendtype\":\"0\",\"params\":"
                + "[{\"invoicecode\":\"044032600101\",\"invoiceno\":\"00000101\",\"email\":\"a@x.cn;b@x.cn;c@x.cn;d@x.cn\"}]}"));
        assertEquals("邮箱最多3个", answer.getJSONObject("data").getString("044032600101_00000101"));
        assertEquals(3, DataStore.find("platform_message", null).size());
        // no e-mail known: the send fails and the answer says so
        invoice("invoiceno", "00000101").set("buyeremail", "");
        answer = call("EMAIL.AND.MSG.RESEND", "KINGDEECLOUD", JSON.parseObject("{\"resendtype\":\"0\",\"params\":"
                + "[{\"invoicecode\":\"044032600101\",\"invoiceno\":\"00000101\"}]}"));
        // With no address in the request and an empty stored buyeremail, the result for the
        // invoice is 发送失败.
        assertEquals("发送失败", answer.getJSONObject("data").getString("044032600101_00000101"));
    }

    @Test
    void accountingStatusFromThePlatform() throws Exception {
        // One query body is reused throughout; replace swaps its code or number to aim at other
        // rows.
        String query = "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"invoiceType\":\"026\",\"invoiceCode\":\"044032600101\","
                + "\"invoiceNo\":\"00000101\",\"invoiceDate\":\"2026-12-01\"}";
        JSONObject data = JSON.parseObject(call("INVOICE.ACCOUNTING.QUERY", "KINGDEECLOUD", JSON.parseObject(query))
                .getString("decodedData"));
        // On the default channel, both statuses for the stored invoice come back as "01".
        assertEquals("01", data.getString("vatStatus"));
        assertEquals("01", data.getString("accountingStatus"));
        // another stored invoice with the same number: the one with the asked code is looked up
        DynamicObject other = DataStore.copy(invoice("invoiceno", "00000101"));
        other.set("id", 0L);
        other.set("invoicecode", "044032600999");
        DataStore.save(other);
        // The lookup by 044032600999 reaches the copy rather than the original, and its answer is
        // the message that the tax bureau has no such invoice.
        assertEquals("税局未查到此发票", call("INVOICE.ACCOUNTING.QUERY", "KINGDEECLOUD",
                JSON.parseObject(query.replace("044032600101", "044032600999"))).getString("message"));

        // Leqi channel: the platform's own codes are mapped back (not booked -> 00, unused -> 00)
        DataStore.get("bdm_enterprise_baseinfo", 21).set("channel", "lqpt");
        DynamicObject kept = DataStore.get("platform_invoice", 901);
        kept.set("vatuse", "00");
        kept.set("accountstatus", "00");
        data = JSON.parseObject(call("INVOICE.ACCOUNTING.QUERY", "KINGDEECLOUD", JSON.parseObject(query)).getString("decodedData"));
        assertEquals("00", data.getString("vatStatus"));
        assertEquals("00", data.getString("accountingStatus"));

        // A number with no stored invoice gives success false.
        JSONObject answer = call("INVOICE.ACCOUNTING.QUERY", "KINGDEECLOUD", JSON.parseObject(query.replace("00000101", "00000999")));
        assertFalse(answer.getBoolean("success"));
    }
}
