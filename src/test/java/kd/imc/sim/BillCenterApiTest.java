/*
 * Drives the bill-center web API through ApiTestSupport.call against the data set in
 * bill-center.json. Each test parses the decodedData text of a successful answer and then checks
 * both the answer and what the store holds afterwards. Bill checking, rejection-log queries,
 * invoice queries by bill or batch, creating invoices from bills, previews with merging and
 * splitting, and hand-off to an external approval flow are covered. Approval.SENT is a static list
 * shared by every call, which is why the approval test clears it before counting.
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

/** Bill-center jobs: bill check, rejection log, invoice queries by bill. */
class BillCenterApiTest extends ApiTestSupport {

    /**
     * The data set is loaded again before every test, and the sim_bill settings cache is dropped
     * besides the types load clears itself, so each test reads sim_bill settings afresh.
     */
    @BeforeEach
    void data() throws Exception {
        load("/bill-center.json");
        kd.imc.bdm.common.util.ImcConfigUtil.removeCache("sim_bill");
    }

    @Test
    void billCheck() throws Exception {
        // The two bills' totals split by invoice kind: 1000 special plus 342 normal gives the 1342
        // total.
        JSONObject sums = JSON.parseObject(ok(call("BILL.CHECK", "KINGDEECLOUD",
                JSON.parseObject("{\"billNos\":[\"BC-001\",\"BC-002\"]}"))).getString("decodedData"));
        assertEquals(0, new BigDecimal("1342").compareTo(sums.getBigDecimal("totalAmount")));
        assertEquals(0, new BigDecimal("1000").compareTo(sums.getBigDecimal("specialInvoiceAmount")));
        assertEquals(0, new BigDecimal("342").compareTo(sums.getBigDecimal("normalInvoiceAmount")));
        // an invoiced bill and an unknown bill are refused
        assertTrue(call("BILL.CHECK", "KINGDEECLOUD", JSON.parseObject("{\"billNos\":[\"BC-003\"]}"))
                .getString("message").contains("BC-003"));
        assertFalse(call("BILL.CHECK", "KINGDEECLOUD", JSON.parseObject("{\"billNos\":[\"NONE\"]}"))
                .getBooleanValue("success"));
        // After these checks, accepted and refused alike, the bill table must still hold exactly
        // three rows, so BILL.CHECK is expected to write no bill rows.
        assertEquals(3, DataStore.find("sim_isomerism_bill_data", null).size());
    }

    @Test
    void rejectionLog() throws Exception {
        // A query by wxid returns every rejection log of that buyer, here two, in a fixed order
        // that the index checks rely on.
        JSONArray logs = JSON.parseArray(ok(call("BILL.QUERY.REJECT", "KINGDEECLOUD",
                JSON.parseObject("{\"wxid\":\"WX123\"}"))).getString("decodedData"));
        assertEquals(2, logs.size());
        assertEquals("抬头错误", logs.getJSONObject(0).getString("reason"));
        assertEquals("3", logs.getJSONObject(1).getString("opType"));
        // A query by a single log id returns that log alone, with the bill number it belongs to.
        JSONArray byId = JSON.parseArray(ok(call("BILL.QUERY.REJECT", "KINGDEECLOUD",
                JSON.parseObject("{\"id\":\"602\"}"))).getString("decodedData"));
        assertEquals("WX123-02", byId.getJSONObject(0).getString("billNo"));
        // a fill-in log is no rejection; a rejection without parameters is left out
        assertFalse(call("BILL.QUERY.REJECT", "KINGDEECLOUD", JSON.parseObject("{\"id\":\"603\"}")).getBooleanValue("success"));
        // An unknown wxid is still a success, with the empty array "[]" as its data.
        assertEquals("[]", ok(call("BILL.QUERY.REJECT", "KINGDEECLOUD", JSON.parseObject("{\"wxid\":\"WX999\"}")))
                .getString("decodedData"));
        // The queries leave the log table at four rows, so querying writes no logs.
        assertEquals(4, DataStore.find("sim_bill_log", null).size());
    }

    @Test
    void invoicesByBill() throws Exception {
        // serialNo holds several bill numbers separated by commas. NONE matches nothing, so two
        // bills come back, OB-001 first with its invoice and then API-001.
        JSONArray bills = JSON.parseArray(ok(call("BILL.INVOICE.QUERY", "KINGDEECLOUD",
                JSON.parseObject("{\"sellerTaxpayerId\":\"91440300ma5test01x\",\"serialNo\":\"OB-001,API-001,NONE\"}")))
                .getString("decodedData"));
        assertEquals(2, bills.size());
        assertEquals("26442000000000000001", bills.getJSONObject(0).getJSONArray("invoiceList").getJSONObject(0).getString("invoiceNo"));
        assertEquals("API-001", bills.getJSONObject(1).getString("billNo"));
        // A malformed seller tax id and a well-formed id of another seller are refused with
        // different error codes.
        assertEquals("1104", call("BILL.INVOICE.QUERY", "KINGDEECLOUD",
                JSON.parseObject("{\"sellerTaxpayerId\":\"9144-BAD\",\"serialNo\":\"OB-001\"}")).getString("errorCode"));
        assertEquals("1106", call("BILL.INVOICE.QUERY", "KINGDEECLOUD",
                JSON.parseObject("{\"sellerTaxpayerId\":\"91440300MA5OTHER9X\",\"serialNo\":\"OB-001\"}")).getString("errorCode"));

        // A query by batch number returns every bill of the batch; the unissued amount comes back
        // as text with two decimals, "106.00".
        JSONArray batch = JSON.parseArray(ok(call("BILL.INVOICE.NEW.QUERY", "KINGDEECLOUD",
                JSON.parseObject("{\"batchNo\":\"BATCH-01\"}"))).getString("decodedData"));
        assertEquals(2, batch.size());
        JSONObject second = batch.getJSONObject(1);
        assertEquals("OB-002", second.getString("billNo"));
        assertEquals("106.00", second.getString("notIssueAmount"));
        assertEquals("ORG01", second.getString("invoiceOrgCode"));
        // A bill number given without a batch number is refused with its own error code.
        assertEquals("1107", call("BILL.INVOICE.NEW.QUERY", "KINGDEECLOUD", JSON.parseObject("{\"billNo\":\"OB-001\"}"))
                .getString("errorCode"));
        // The two relation rows pointing at sim_vatinvoice are still the only ones, so the queries
        // create no relations.
        assertEquals(2, DataStore.find("sim_bill_inv_relation", new QFilter("ttable", "=", "sim_vatinvoice").toArray()).size());
    }

    @Test
    void billCreate() throws Exception {
        // Invoice type 02 without a recipient mail or phone is refused with a message about the
        // mailbox.
        assertTrue(call("BILL.CREATE", "KINGDEECLOUD", JSON.parseObject("{\"billNos\":[\"BC-001\"],\"invoiceType\":\"02\"}"))
                .getString("message").contains("邮箱"));
        // A copy of BC-002's first item line is added to the same bill, giving two equal lines
        // that creation must merge into one invoice line.
        DynamicObject bc2 = DataStore.get("sim_isomerism_bill_data", 502L);
        DynamicObject room = bc2.getDynamicObjectCollection("sim_isomerism_item_data").addNew();
        kd.imc.bdm.common.util.DynamicObjectUtil.copyDynamicObject(bc2.getDynamicObjectCollection("sim_isomerism_item_data").get(0), room);
        DataStore.save(bc2);
        assertEquals("提交成功", ok(call("BILL.CREATE", "KINGDEECLOUD", JSON.parseObject(
                "{\"billNos\":[\"BC-001\",\"BC-002\"],\"sysSource\":\"HOTEL\",\"invoiceType\":\"02\","
                        + "\"buyerRecipientMail\":\"guest@example.com\"}"))).getString("decodedData"));
        // One original bill with two item lines is created for BC-001.
        List<DynamicObject> bills = DataStore.find("sim_original_bill", new QFilter("billno", "=", "BC-001").toArray());
        assertEquals(1, bills.size());
        assertEquals(2, bills.get(0).getDynamicObjectCollection("sim_original_bill_item").size());
        assertEquals("2", DataStore.get("sim_isomerism_bill_data", 501L).getString("pushstatus"));
        // The created invoice waits to be issued with issuestatus "0", a total of 1130, and the
        // request's type 02 stored as the code 10xdp.
        DynamicObject invoice = DataStore.find("sim_vatinvoice", new QFilter("billno", "=", "BC-001").toArray()).get(0);
        assertEquals("0", invoice.getString("issuestatus"));
        assertEquals(0, new BigDecimal("1130").compareTo(invoice.getBigDecimal("totalamount")));
        assertEquals("10xdp", invoice.getString("invoicetype"));
        // BC-002's two equal room lines merged into one
        assertEquals(1, DataStore.find("sim_vatinvoice", new QFilter("billno", "=", "BC-002").toArray()).get(0)
                .getDynamicObjectCollection("items").size());
        // pushed already: nothing is pushed again
        assertTrue(ok(call("BILL.CREATE", "KINGDEECLOUD", JSON.parseObject(
                "{\"billNos\":[\"BC-001\"],\"invoiceType\":\"02\",\"buyerRecipientPhone\":\"13800000000\"}"))).getBooleanValue("success"));
        // Creating BC-001 again with a phone instead of a mail succeeds but adds no second
        // original bill.
        assertEquals(1, DataStore.find("sim_original_bill", new QFilter("billno", "=", "BC-001").toArray()).size());
        // an Opera bill whose items and payments differ is refused
        DataStore.save(DataStore.copy(mapping()));
        assertTrue(call("BILL.CREATE", "KINGDEECLOUD", JSON.parseObject(
                "{\"billNos\":[\"BC-002\"],\"invoiceType\":\"02\",\"buyerRecipientPhone\":\"13800000000\"}")).getString("message")
                .contains("支付项总金额"));
    }

    /**
     * Builds an unsaved mapping row; the test saves a copy of it.
     */
    private static DynamicObject mapping() {
        DynamicObject mapping = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("sim_billcenter_org_mapping"));
        mapping.set("system_code", "HOTEL");
        mapping.set("system_type", "OPERA");
        return mapping;
    }

    @Test
    void billPreview() throws Exception {
        // OB-001 has already been applied for or invoiced, so it cannot be previewed.
        assertTrue(call("BILL.PREVIEW", "KINGDEECLOUD", JSON.parseObject("{\"billNo\":[\"OB-001\"],\"orgCode\":\"ORG01\"}"))
                .getString("message").contains("已申请或已开票"));
        // A saveDate of 91 is refused with its own error code.
        assertEquals("4203", call("BILL.PREVIEW", "KINGDEECLOUD",
                JSON.parseObject("{\"billNo\":[\"PV-001\"],\"orgCode\":\"ORG01\",\"saveDate\":\"91\"}")).getString("errorCode"));
        // Detail merging is switched on, which the item counts below depend on.
        JSONObject link = JSON.parseObject(ok(call("BILL.PREVIEW", "KINGDEECLOUD", JSON.parseObject(
                "{\"billNo\":[\"PV-001\"],\"orgCode\":\"ORG01\",\"isAutoMergeDetail\":\"Y\"}"))).getString("decodedData"));
        // The stored preview row holds the key at the end of the returned link and the password
        // returned with it.
        DynamicObject preview = DataStore.find("sim_invoice_preview_data", null).get(0);
        assertTrue(link.getString("previewUrl").endsWith("key=" + preview.getPkValue()));
        assertEquals(link.getString("password"), preview.getString("password"));
        assertEquals("PV-BATCH", preview.getString("billno"));
        // The 2120 total is split over two invoices; the second is 1060 in capital numerals, so
        // the first is 1060 too.
        assertEquals(0, new BigDecimal("2120").compareTo(preview.getBigDecimal("totalamount")));
        // merged details (two room lines into one), split two lines per invoice by rule SR01
        JSONArray invoices = JSON.parseArray(preview.getString("jsonstring_tag"));
        assertEquals(2, invoices.size());
        assertEquals(2, invoices.getJSONObject(0).getJSONArray("items").size());
        assertEquals("6%", invoices.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("taxrate"));
        assertEquals("壹仟零陆拾元整", invoices.getJSONObject(1).getString("totalamountbig"));
        assertTrue(invoices.getJSONObject(0).getString("remark").startsWith("销方开户银行及账号"));
        // a limit of 800: the 900 and 1000 lines are cut, no invoice passes the limit
        DynamicObject rule = DataStore.get("bdm_inv_split_rule_strate", 720L);
        rule.set("maxrows", 0);
        rule.set("limitamount", 800);
        DataStore.save(rule);
        ok(call("BILL.PREVIEW", "KINGDEECLOUD", JSON.parseObject("{\"billNo\":[\"PV-001\"],\"orgCode\":\"ORG01\"}")));
        // The second stored preview row is the one this new call created.
        invoices = JSON.parseArray(DataStore.find("sim_invoice_preview_data", null).get(1).getString("jsonstring_tag"));
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < invoices.size(); i++) {
            assertTrue(invoices.getJSONObject(i).getBigDecimal("invoiceamount").compareTo(new BigDecimal("800")) <= 0);
            sum = sum.add(invoices.getJSONObject(i).getBigDecimal("invoiceamount"));
        }
        // Net amounts add up to 2000, matching the earlier 2120 total at the 6% rate: 2000 × 1.06
        // = 2120.
        assertEquals(0, new BigDecimal("2000").compareTo(sum));
    }

    /** An approval flow as a customer configures it: records the bills sent for approval. */
    public static class Approval implements kd.imc.sim.billcenter.sys.ExternalApprovalService {
        static final List<String> SENT = new java.util.ArrayList<>();

        @Override
        public void dealOpenApprovalWorkFlowMethod(JSONObject param, DynamicObject[] bills) {
            for (DynamicObject bill : bills) {
                SENT.add(bill.getString("billno"));
            }
        }
    }

    @Test
    void billCreateSentForApproval() throws Exception {
        // Saves two sim_bill settings, one turning the approval flow on and one naming Approval as
        // its class, so BILL.CREATE hands bills to this class.
        for (String[] setting : new String[][]{{"approval_work_flow_switch", "Y"}, {"approval_work_flow_class", Approval.class.getName()}}) {
            DynamicObject row = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("invsm_param_configuration"));
            row.set("config_type", "sim_bill");
            row.set("config_key", setting[0]);
            row.set("config_value", setting[1]);
            DataStore.save(row);
        }
        Approval.SENT.clear();
        // BC-002 goes to approval only: its original bill is stored with validstate "0" and no
        // invoice is created.
        ok(call("BILL.CREATE", "KINGDEECLOUD", JSON.parseObject("{\"billNos\":[\"BC-002\"],\"invoiceType\":\"02\",\"buyerRecipientPhone\":\"13800000000\"}")));
        assertEquals(List.of("BC-002"), Approval.SENT);
        assertEquals("0", DataStore.find("sim_original_bill", new QFilter("billno", "=", "BC-002").toArray()).get(0).getString("validstate"));
        assertTrue(DataStore.find("sim_vatinvoice", new QFilter("billno", "=", "BC-002").toArray()).isEmpty());
        // with BC-002 pushed, BC-001 is pushed too and BC-002 goes to approval again; then both go again
        String both = "{\"billNos\":[\"BC-001\",\"BC-002\"],\"invoiceType\":\"02\",\"buyerRecipientPhone\":\"13800000000\"}";
        ok(call("BILL.CREATE", "KINGDEECLOUD", JSON.parseObject(both)));
        assertEquals(List.of("BC-002", "BC-001", "BC-002"), Approval.SENT);
        ok(call("BILL.CREATE", "KINGDEECLOUD", JSON.parseObject(both)));
        // The third call sends both bills again in no fixed order, so the last two entries are
        // compared as a set.
        assertEquals(java.util.Set.of("BC-001", "BC-002"), new java.util.HashSet<>(Approval.SENT.subList(3, Approval.SENT.size())));
        // Five entries in all: one from the first call and two from each later call.
        assertEquals(5, Approval.SENT.size());
        // While approval is on, no invoice is created for either bill.
        assertTrue(DataStore.find("sim_vatinvoice", new QFilter("billno", "in", List.of("BC-001", "BC-002")).toArray()).isEmpty());
    }
}
