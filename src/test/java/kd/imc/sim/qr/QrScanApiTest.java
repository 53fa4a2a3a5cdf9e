/*
 * Tests the QR scan APIs a buyer goes through: getting a scan link, listing and fetching the bill
 * behind a QR key, saving an invoice title, opening the invoice, renewing it and resending it. The
 * qr helper sends each request with the IMAC_QR caller code, while the scan link is requested with
 * another caller code. Calls build on records stored by earlier calls: QR.GET.BILL.LIST stores the
 * bill that QR.SAVE.BUYER and QR.INVOICE.OPEN then work on, so the order of calls within a test
 * matters.
 */
package kd.imc.sim.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.imc.sim.ApiTestSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QrScanApiTest extends ApiTestSupport {
    private static final String QR = "IMAC_QR";

    @BeforeEach
    void data() throws Exception {
        load("/qr.json");
    }

    /**
     * Parses the body here so tests can write requests as JSON text.
     */
    private static JSONObject qr(String code, String data) throws Exception {
        return call(code, QR, JSON.parseObject(data));
    }

    @Test
    void scanLinkAndBillShown() throws Exception {
        JSONObject link = call("QR.GET.SCAN.URL", "KINGDEECLOUD", JSON.parseObject("{\"billNo\":\"BP-3001\","
                + "\"sellerTaxpayerId\":\"91440300MA5TEST01X\",\"billAmount\":\"325.00\",\"qrKey\":\"QR0001\"}"));
        // The answer's decodedData is itself JSON, whose url_link contains /scan/.
        assertTrue(JSON.parseObject(link.getString("decodedData")).getString("url_link").contains("/scan/"));

        // the bill-center order is pulled from its front system and becomes an application bill
        JSONObject list = qr("QR.GET.BILL.LIST", "{\"sysSource\":\"JIESHUN_GZPK\",\"billNo\":\"PK-2001\",\"userId\":\"wx1\"}");
        assertEquals("PK-2001", JSON.parseArray(list.getString("data")).getJSONObject(0).getString("billNo"));
        assertEquals("wx1", one("sim_original_bill", "billno", "PK-2001").getString("wxid"));
        // A bill number the front system does not have gives an empty list, not an error.
        assertEquals("[]", qr("QR.GET.BILL.LIST", "{\"sysSource\":\"JIESHUN_GZPK\",\"billNo\":\"PK-404\"}")
                .getString("data"));

        // Fetching PK-2001 with amount 30 succeeds as pushBill. Amount 31 is refused as not
        // matching, so the amount sent must equal the bill's.
        JSONObject stored = JSON.parseObject(qr("QR.GET.BILL", "{\"qrKey\":\"QR0001\",\"billNo\":\"PK-2001\",\"amount\":30}")
                .getString("data"));
        assertEquals("pushBill", stored.getString("getBillType"));
        assertTrue(qr("QR.GET.BILL", "{\"qrKey\":\"QR0001\",\"billNo\":\"PK-2001\",\"amount\":31}")
                .getString("message").contains("不一致"));

        // the QR key's default goods: 113 at 13% is 100.00 + 13.00
        JSONObject goods = JSON.parseObject(qr("QR.GET.BILL", "{\"qrKey\":\"QR0002\",\"billNo\":\"SC-1\",\"amount\":113}")
                .getString("data"));
        assertEquals(0, goods.getBigDecimal("totalTaxAmount").compareTo(new java.math.BigDecimal("13.00")));

        // QR0003 fetches by bill number: ERP-0001 is found and ERP-404 fails.
        JSONObject erp = JSON.parseObject(qr("QR.GET.BILL", "{\"qrKey\":\"QR0003\",\"billNo\":\"ERP-0001\",\"amount\":56.5}")
                .getString("data"));
        assertEquals("ERP-0001", erp.getString("billNo"));
        assertFalse(qr("QR.GET.BILL", "{\"qrKey\":\"QR0003\",\"billNo\":\"ERP-404\",\"amount\":1}").getBooleanValue("success"));

        // A gift receipt is fetched by billSource and number, with no QR key.
        JSONObject gift = JSON.parseObject(qr("QR.GET.BILL", "{\"billSource\":\"giftReceipt\",\"billNo\":\"GR-0001\",\"amount\":88}")
                .getString("data"));
        assertEquals("会员服务", gift.getJSONArray("billDetail").getJSONObject(0).getString("goodsName"));
    }

    @Test
    void saveBuyerAndOpen() throws Exception {
        String buyer = "\"org\":\"31\",\"buyerName\":\"广州示例贸易有限公司\",\"buyerTaxNo\":\"91440101MA5BUYER1Y\","
                + "\"buyerProperty\":0,\"invoiceType\":\"10xdp\",";
        // An invalid mail answers 5001, and a missing name or a missing org each give their own
        // message. With a qrKey the org is not required, and the call fails instead on the unknown
        // bill NONE.
        assertEquals("5001", qr("QR.SAVE.BUYER", "{" + buyer + "\"mail\":\"not-a-mail\"}").getString("errorCode"));
        assertEquals("名称不能为空", qr("QR.SAVE.BUYER", "{\"org\":\"31\"}").getString("message"));
        assertEquals("“org”不能为空。", qr("QR.SAVE.BUYER", "{\"buyerName\":\"个人\",\"buyerProperty\":1}").getString("message"));
        assertTrue(qr("QR.SAVE.BUYER", "{\"buyerName\":\"个人\",\"buyerProperty\":1,\"qrKey\":\"QR0001\",\"billNo\":\"NONE\"}")
                .getString("message").contains("NONE"));
        // with a qrKey the org may be left out, also for a type that asks for a mail or phone
        assertTrue(qr("QR.SAVE.BUYER", "{\"buyerName\":\"个人\",\"buyerProperty\":1,\"invoiceType\":\"026\",\"mail\":\"b@example.com\","
                + "\"qrKey\":\"QR0001\",\"billNo\":\"NONE\"}").getString("message").contains("NONE"));
        // None of the refused calls stored a title.
        assertTrue(DataStore.find("sim_scan_invoice", null).isEmpty());
        // a title by field keys (opType) keeps its fields before any title is stored
        ok(qr("QR.SAVE.BUYER", "{\"opType\":\"1\",\"org\":\"31\",\"buyername\":\"个人\",\"buyerproperty\":1,\"invoicetype\":\"10xdp\"}"));
        assertEquals("10xdp", one("sim_scan_invoice", "buyername", "个人").getString("invoicetype"));
        // customMsg may be sent with the mail, and the mail is stored as buyeremail.
        assertTrue(qr("QR.SAVE.BUYER", "{" + buyer + "\"mail\":\"b@example.com\",\"customMsg\":\"m\"}").getBooleanValue("success"));
        assertEquals("b@example.com", one("sim_scan_invoice", "buyername", "广州示例贸易有限公司").getString("buyeremail"));

        // Pulls PK-2001 first, so the bill exists before the title is saved onto it.
        qr("QR.GET.BILL.LIST", "{\"sysSource\":\"JIESHUN_GZPK\",\"billNo\":\"PK-2001\",\"userId\":\"wx1\"}");
        // a title onto the scanned bill without address or bank stores no "null" text
        ok(qr("QR.SAVE.BUYER", "{" + buyer + "\"qrKey\":\"QR0001\",\"billNo\":\"PK-2001\"}"));
        assertEquals("", one("sim_original_bill", "billno", "PK-2001").getString("buyerbank"));
        // The buyer tax number is sent in lower case; the stored bill later holds it in upper
        // case.
        String open = "{\"qrKey\":\"QR0001\",\"billNo\":\"PK-2001\",\"userId\":\"wx1\",\"bill\":{"
                + "\"getBillType\":\"pushBill\",\"buyerName\":\"广州示例贸易有限公司\",\"buyerTaxpayerId\":\"91440101ma5buyer1y\","
                + "\"buyerProperty\":0,\"buyerRecipientMail\":\"b@example.com\",\"invoiceType\":\"10xdp\"}}";
        // the buyer check the open asks for refuses a bad e-mail and tax number
        assertEquals("2011", qr("QR.INVOICE.OPEN", open.replace("b@example.com", "lisi@@mail")).getString("errorCode"));
        assertTrue(qr("QR.INVOICE.OPEN", open.replace("91440101ma5buyer1y", "12345")).getString("message").contains("12345"));
        assertEquals("提交开票成功", qr("QR.INVOICE.OPEN", open).getString("message"));
        // opened again: the bill has nothing left and is not issued twice
        qr("QR.INVOICE.OPEN", open);
        // There is still one sim_vatinvoice for PK-2001 after the second open.
        assertEquals(1, DataStore.find("sim_vatinvoice", new kd.bos.orm.query.QFilter("billno", "=", "PK-2001").toArray()).size());
        DynamicObject bill = one("sim_original_bill", "billno", "PK-2001");
        // Clearing goodscode on the first line and saving makes the next open fail on the empty
        // tax classification code.
        bill.getDynamicObjectCollection("sim_original_bill_item").get(0).set("goodscode", "");
        DataStore.save(bill);
        assertTrue(qr("QR.INVOICE.OPEN", open).getString("message").contains("税收分类编码不能为空"));
        // The buyer data from the successful open remains on both the bill and the invoice.
        assertEquals("91440101MA5BUYER1Y", one("sim_original_bill", "billno", "PK-2001").getString("buyertaxno"));
        assertEquals("广州示例贸易有限公司", one("sim_vatinvoice", "billno", "PK-2001").getString("buyername"));
        // An unknown bill number is reported as not found.
        assertTrue(qr("QR.INVOICE.OPEN", "{\"qrKey\":\"QR0001\",\"billNo\":\"NONE\",\"bill\":{\"getBillType\":\"pushBill\"}}")
                .getString("message").contains("找不到"));
        // a gift receipt opened by a person, who has no tax number
        assertEquals("提交开票成功", qr("QR.INVOICE.OPEN", "{\"billSource\":\"giftReceipt\",\"billNo\":\"GR-0001\","
                + "\"bill\":{\"buyerName\":\"张三\",\"buyerProperty\":1,\"invoiceType\":\"10xdp\"}}").getString("message"));
        assertEquals("张三", one("sim_vatinvoice", "billno", "GR-0001").getString("buyername"));

        // a bill not stored first (the QR key's default goods): a failure carries its guidance, a success answers success
        JSONObject scanBill = JSON.parseObject(qr("QR.GET.BILL", "{\"qrKey\":\"QR0002\",\"billNo\":\"SC-1\",\"amount\":113}")
                .getString("data")).fluentPut("buyerName", "乙公司")
                .fluentPut("buyerTaxpayerId", "91440101MA5BUYER1Y").fluentPut("invoiceType", "xx");
        String scan = "{\"qrKey\":\"QR0002\",\"billNo\":\"SC-1\",\"bill\":";
        // With invoiceType "xx" the open fails, and the answer's data carries the qrKey QR0002.
        // With "10xdp" it succeeds, and data contains billStatusInfo.
        JSONObject failed = qr("QR.INVOICE.OPEN", scan + scanBill + "}");
        assertEquals("QR0002", JSON.parseObject(failed.getString("data")).getString("qrKey"));
        assertTrue(ok(qr("QR.INVOICE.OPEN", scan + scanBill.fluentPut("invoiceType", "10xdp") + "}")).getString("data")
                .contains("billStatusInfo"));
        assertEquals("乙公司", one("sim_vatinvoice", "billno", "SC-1").getString("buyername"));
        // the same for a person, who has no tax number
        JSONObject personBill = JSON.parseObject(qr("QR.GET.BILL", "{\"qrKey\":\"QR0002\",\"billNo\":\"SC-2\",\"amount\":113}")
                .getString("data")).fluentPut("buyerName", "张三").fluentPut("buyerProperty", 1).fluentPut("invoiceType", "10xdp");
        ok(qr("QR.INVOICE.OPEN", "{\"qrKey\":\"QR0002\",\"billNo\":\"SC-2\",\"bill\":" + personBill + "}"));
        assertEquals("张三", one("sim_vatinvoice", "billno", "SC-2").getString("buyername"));
    }

    @Test
    void renewAndResend() throws Exception {
        // issued today: within the renew window
        DataStore.get("sim_vatinvoice", 87L).set("issuetime", new java.util.Date());
        String invoice = "\"invoiceNo\":\"26442000000000000101\",\"qrKey\":\"QR0001\"";
        assertEquals("5", JSON.parseObject(qr("QR.CHANGE.ISSUE.CONFIG", "{" + invoice + "}").getString("data"))
                .getString("renewStatus"));
        JSONObject renew = qr("QR.RENEW.INVOICE", "{" + invoice + ",\"buyerName\":\"广州示例贸易有限公司\"}");
        assertEquals("提交换开成功", renew.getString("message"));
        // The renew record holds the red confirm bill's id. That bill has uploadstatus "1" and an
        // amount of -100.
        DynamicObject record = one("sim_scan_renew_record", "oldinvoiceno", "26442000000000000101");
        DynamicObject redConfirm = DataStore.get("sim_red_confirm_bill", record.get("redconfirmid"));
        assertEquals("1", redConfirm.getString("uploadstatus"));
        assertEquals(0, redConfirm.getBigDecimal("invoiceamount").compareTo(new java.math.BigDecimal("-100")));
        // A second renew of the same invoice is refused.
        assertEquals("已存在换开记录", qr("QR.RENEW.INVOICE", "{" + invoice + "}").getString("message"));
        assertEquals("2", JSON.parseObject(qr("QR.CHANGE.ISSUE.CONFIG", "{" + invoice + "}").getString("data"))
                .getString("renewStatus"));

        // Resending to a mail address writes a platform_message whose attachment is the invoice
        // file's url. Without an email, the message mentions the mailbox.
        assertTrue(qr("IMAC.MSG.RESEND", "{\"invoiceno\":\"26442000000000000101\",\"email\":\"b@example.com\"}")
                .getBooleanValue("success"));
        assertEquals("https://files.example/doc/fd8701", one("platform_message", "receiver", "b@example.com").getString("attachment"));
        assertTrue(qr("IMAC.MSG.RESEND", "{\"invoiceno\":\"26442000000000000101\"}").getString("message").contains("邮箱"));
        // the mail server refuses the address: the answer says so
        assertEquals("邮箱地址不正确：b.example.com", qr("IMAC.MSG.RESEND",
                "{\"invoiceno\":\"26442000000000000101\",\"email\":\"b.example.com\"}").getString("message"));
    }
}
