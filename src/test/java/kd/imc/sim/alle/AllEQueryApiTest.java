/*
 * Sends the all-electronic query codes through the two-argument call and inspects the decoded
 * answers and the stored rows. The codes cover login check, credit quota, cross-region query and
 * its data, single and batch invoice query, and the RPA tax-account check. Each test starts from
 * /alle-query.json loaded in data. decoded asserts success and parses decodedData, while failure
 * paths read message or errorCode straight from the answer. Some tests add or change stored rows
 * between calls, through keptInvoice or set and save, so later assertions depend on those earlier
 * steps.
 */
package kd.imc.sim.alle;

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
import java.util.Calendar;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The all-electronic query services through OpenApiPlugin. */
class AllEQueryApiTest extends ApiTestSupport {

    /**
     * Tax number of the seller whose accounts, quota and invoices are in the loaded data; the
     * other tax numbers in these tests are checked against different outcomes.
     */
    private static final String TAX = "91440300MA5TEST01X";

    @BeforeEach
    void data() throws Exception {
        load("/alle-query.json");
    }

    private static JSONObject decoded(JSONObject answer) {
        // When success is false, the whole answer becomes the failure message, so a broken case
        // shows the service's reason.
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        return JSON.parseObject(answer.getString("decodedData"));
    }

    @Test
    void loginCheck() throws Exception {
        JSONObject in = decoded(call("ALLE.LOGIN.CHECK", "{\"taxpayerId\":\"" + TAX + "\"}"));
        // The first account is logged in (loginType 1) and may issue.
        assertEquals(1, in.getIntValue("loginType"));
        assertTrue(in.getBooleanValue("canOperateIssue"));
        assertEquals("深圳测试科技有限公司", in.getString("companyName"));
        // the second account is not logged in and not authenticated
        JSONObject out = decoded(call("ALLE.LOGIN.CHECK",
                "{\"taxpayerId\":\"" + TAX + "\",\"account\":\"13800000002\",\"checkAuth\":true}"));
        assertEquals(0, out.getIntValue("loginType"));
        assertTrue(out.getBooleanValue("needAuth"));
        assertFalse(out.getBooleanValue("canOperateIssue"));
        // For the logged-out account the answer carries a login URL, and its stored loginstatus
        // stays "0".
        assertTrue(out.getString("loginWebUrl").contains("/etax/login"));
        assertEquals("0", one("platform_etax_account", "account", "13800000002").getString("loginstatus"));
        // the Leqi channel needs no login; an unknown account and an empty tax number are refused
        assertTrue(decoded(call("ALLE.LOGIN.CHECK", "{\"taxpayerId\":\"91440300MA5LEQI003\"}")).getBooleanValue("canOperateIssue"));
        // An unknown account number is refused with a message that repeats the number.
        assertTrue(call("ALLE.LOGIN.CHECK", "{\"taxpayerId\":\"" + TAX + "\",\"account\":\"139\"}").getString("message").contains("139"));
        assertEquals("开票企业税号为空。", call("ALLE.LOGIN.CHECK", "{\"taxpayerId\":\"\"}").getString("message"));
    }

    @Test
    void creditQuota() throws Exception {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        keptInvoice("300.00", "0", new Date());
        keptInvoice("-100.00", "0", new Date());
        keptInvoice("50.00", "6", new Date());
        keptInvoice("900.00", "0", lastMonth.getTime());
        JSONObject quota = decoded(call("ALLE.QUERY.CREDIT.QUOTA", "{\"taxpayerId\":\"" + TAX + "\"}"));
        assertEquals(0, new BigDecimal("1000000").compareTo(quota.getBigDecimal("totalVolume")));
        // Only this month's rows without status "6" count: 300 + (−100) = 200, so 1000000 − 200 =
        // 999800. The 50 with status "6" and last month's 900 are left out.
        assertEquals(0, new BigDecimal("999800").compareTo(quota.getBigDecimal("availableVolume")));
        assertTrue(call("ALLE.QUERY.CREDIT.QUOTA", "{\"taxpayerId\":\"91440300MA5NOAUTH2\"}").getString("message").contains("未开通开票权限"));
        assertTrue(call("ALLE.QUERY.CREDIT.QUOTA", "{\"taxpayerId\":\"91440300MA5LEQI003\"}").getString("message").contains("未核定授信额度"));
        // Logging the first account out makes the same quota query fail with errorCode 6001.
        DynamicObject account = one("platform_etax_account", "account", "13800000001");
        account.set("loginstatus", "0");
        DataStore.save(account);
        assertEquals("6001", call("ALLE.QUERY.CREDIT.QUOTA", "{\"taxpayerId\":\"" + TAX + "\"}").getString("errorCode"));
    }

    private static void keptInvoice(String amount, String status, Date issueTime) {
        // Writes a platform_invoice row directly with the tax number, type 10xdp, amount, status
        // and issue time, the fields the quota test varies.
        DynamicObject invoice = new DynamicObject(new DynamicObjectType("platform_invoice"));
        invoice.set("taxno", TAX);
        invoice.set("invoicetype", "10xdp");
        invoice.set("invoiceamount", new BigDecimal(amount));
        invoice.set("status", status);
        invoice.set("issuetime", issueTime);
        DataStore.save(invoice);
    }

    @Test
    void crossRegionQueryAndItsData() throws Exception {
        String query = "{\"orgCode\":\"ORG01\",\"reportIssueStartDate\":\"2026-01-01\",\"reportIssueEndDate\":\"2026-03-31\"}";
        // The query creates a sim_task whose taskno is the returned batch number, with status "1",
        // plus one sim_cross_region row for that batch.
        String batchNo = decoded(call("ALLE.CROSS.REGION.QUERY", query)).getString("batchNo");
        DynamicObject task = one("sim_task", "taskno", batchNo);
        assertEquals("1", task.getString("status"));
        assertEquals(1, DataStore.find("sim_cross_region", new QFilter("batchno", "=", batchNo).toArray()).size());
        // the same query maps to the same task
        assertEquals(batchNo, decoded(call("ALLE.CROSS.REGION.QUERY", query)).getString("batchNo"));
        // The data query returns the batch's region rows as an array.
        JSONArray regions = JSON.parseArray(call("ALLE.CROSS.REGION.DATA.QUERY", "{\"batchNo\":\"" + batchNo + "\"}").getString("decodedData"));
        assertEquals(1, regions.size());
        assertEquals("CR2026001", regions.getJSONObject(0).getString("crossCityTaxVerifyNo"));
        assertEquals("2026-06-30", regions.getJSONObject(0).getString("taxValidityEndDate"));

        // Without orgCode or a start date, the request is refused for the missing start date; an
        // orgCode paired with a different tax number is refused as a mismatch.
        assertTrue(call("ALLE.CROSS.REGION.QUERY", "{\"taxNo\":\"" + TAX + "\"}").getString("message").contains("开具期限起必填"));
        assertTrue(call("ALLE.CROSS.REGION.QUERY", "{\"orgCode\":\"ORG01\",\"taxNo\":\"91440300MA5NOAUTH2\"}")
                .getString("message").contains("不匹配"));
        // Tasks T-RUNNING and T-FAILED from the data give the still-running message and the stored
        // failure text, and an unknown batch number gives 不存在对应任务号.
        assertTrue(call("ALLE.CROSS.REGION.DATA.QUERY", "{\"batchNo\":\"T-RUNNING\"}").getString("message").contains("还在执行中"));
        assertEquals("电子税局查询超时", call("ALLE.CROSS.REGION.DATA.QUERY", "{\"batchNo\":\"T-FAILED\"}").getString("message"));
        assertEquals("不存在对应任务号", call("ALLE.CROSS.REGION.DATA.QUERY", "{\"batchNo\":\"T-NONE\"}").getString("message"));
    }

    @Test
    void invoiceQuery() throws Exception {
        // Serial number plus seller tax number identify the invoice; the answer has no
        // estateSaleItems key for it.
        JSONObject invoice = decoded(call("ALLE.INVOICE.QUERY", "{\"serialNo\":\"SN-001\",\"sellerTaxpayerId\":\"" + TAX + "\"}"));
        assertEquals("26440000000000000001", invoice.getString("invoiceNo"));
        assertEquals("02", invoice.getString("invoiceType"));
        assertEquals("*信息技术服务*软件服务", invoice.getJSONArray("invoiceDetail").getJSONObject(0).getString("goodsName"));
        assertFalse(invoice.containsKey("estateSaleItems"));
        // a purchase invoice (02) is shown to its buyer only; a number that does not match is not found
        String purchase = "{\"invoiceNum\":\"26440000000000000003\",\"sellerTaxpayerId\":\"%s\"}";
        assertEquals("发票不存在", call("ALLE.INVOICE.QUERY", String.format(purchase, TAX)).getString("message"));
        assertEquals("SN-003", decoded(call("ALLE.INVOICE.QUERY", String.format(purchase, "91110000MA0BUYER01"))).getString("serialNo"));
        // while it is not issued, only its seller sees it
        DynamicObject pending = one("sim_vatinvoice", "billno", "SN-003");
        pending.set("issuestatus", "2");
        DataStore.save(pending);
        assertEquals("发票不存在", call("ALLE.INVOICE.QUERY", String.format(purchase, "91440300MA5LEQI003")).getString("message"));
        assertEquals("SN-003", decoded(call("ALLE.INVOICE.QUERY", String.format(purchase, TAX))).getString("serialNo"));
        // serialNo and invoiceNum point at different invoices here, so nothing is found.
        assertEquals("发票不存在", call("ALLE.INVOICE.QUERY",
                "{\"serialNo\":\"SN-001\",\"invoiceNum\":\"26440000000000000002\",\"sellerTaxpayerId\":\"" + TAX + "\"}").getString("message"));
        assertTrue(call("ALLE.INVOICE.QUERY", "{\"serialNo\":\"SN-001\",\"sellerTaxpayerId\":\"91440300MA5NOAUTH2\"}")
                .getString("message").contains("未开通开票权限"));
        // The queries leave the three stored invoices as they were and add none.
        assertEquals(3, DataStore.find("sim_vatinvoice", null).size());
    }

    @Test
    void invoiceBatchQuery() throws Exception {
        // Type 02 with an invoice-date range in November 2026 finds SN-001 only.
        JSONArray normal = JSON.parseArray(call("ALLE.INVOICE.BATCH.QUERY", "{\"sellerTaxpayerId\":\"" + TAX
                + "\",\"invoiceType\":\"02\",\"invoiceDateS\":\"2026-11-01\",\"invoiceDateE\":\"2026-11-30\"}").getString("decodedData"));
        assertEquals(1, normal.size());
        assertEquals("SN-001", normal.getJSONObject(0).getString("serialNo"));
        // invoiceStatus takes a comma-separated list. A cancelDateS of 2026-11-06 finds the
        // cancelled SN-002, while a start one day later returns no result.
        JSONArray cancelled = JSON.parseArray(call("ALLE.INVOICE.BATCH.QUERY", "{\"sellerTaxpayerId\":\"" + TAX
                + "\",\"invoiceType\":\"01\",\"invoiceStatus\":\"0,6\",\"cancelDateS\":\"2026-11-06 00:00:00\"}").getString("decodedData"));
        assertEquals("SN-002", cancelled.getJSONObject(0).getString("serialNo"));
        assertEquals("查询发票结果为空。", call("ALLE.INVOICE.BATCH.QUERY", "{\"sellerTaxpayerId\":\"" + TAX
                + "\",\"invoiceType\":\"01\",\"invoiceStatus\":\"6\",\"cancelDateS\":\"2026-11-07 00:00:00\"}").getString("message"));
        // With no date range at all the answer is 6010; a lone invoice start date gets a message
        // of its own.
        assertEquals("6010", call("ALLE.INVOICE.BATCH.QUERY", "{\"sellerTaxpayerId\":\"" + TAX + "\"}").getString("errorCode"));
        assertTrue(call("ALLE.INVOICE.BATCH.QUERY", "{\"sellerTaxpayerId\":\"" + TAX + "\",\"invoiceDateS\":\"2026-11-01\"}")
                .getString("message").contains("只填写一个"));
        // A seller without issuing rights gets 9999, and querying leaves SN-002 at status "6".
        assertEquals("9999", call("ALLE.INVOICE.BATCH.QUERY", "{\"sellerTaxpayerId\":\"91440300MA5NOAUTH2\"}").getString("errorCode"));
        assertEquals("6", one("sim_vatinvoice", "billno", "SN-002").getString("invoicestatus"));
    }

    @Test
    void rpaCheckTaxAccount() throws Exception {
        // Without isXKData, both accounts are listed with defaultFlag. With isXKData "1", the same
        // accounts come back in table form with defaultType, and the second account shows "0".
        JSONArray accounts = JSON.parseArray(call("RPA.CHECK.TAX.ACCOUNT", "{\"taxNo\":\"" + TAX + "\"}").getString("decodedData"));
        assertEquals(2, accounts.size());
        assertEquals("13800000001", accounts.getJSONObject(0).getString("etaxAccount"));
        assertEquals("1", accounts.getJSONObject(0).getString("defaultFlag"));
        JSONArray table = JSON.parseArray(call("RPA.CHECK.TAX.ACCOUNT", "{\"taxNo\":\"" + TAX + "\",\"isXKData\":\"1\"}").getString("decodedData"));
        assertEquals("13800000002", table.getJSONObject(1).getString("etaxAccount"));
        assertEquals("0", table.getJSONObject(1).getString("defaultType"));
        // For the seller without issuing rights, isXKData "1" gives 6034, while the plain form
        // gives 6033 with a message saying it is not connected.
        assertEquals("6034", call("RPA.CHECK.TAX.ACCOUNT", "{\"taxNo\":\"91440300MA5NOAUTH2\",\"isXKData\":\"1\"}").getString("errorCode"));
        JSONObject noApp = call("RPA.CHECK.TAX.ACCOUNT", "{\"taxNo\":\"91440300MA5NOAUTH2\"}");
        assertEquals("6033", noApp.getString("errorCode"));
        assertTrue(noApp.getString("message").contains("未接入发票云"));
    }
}
