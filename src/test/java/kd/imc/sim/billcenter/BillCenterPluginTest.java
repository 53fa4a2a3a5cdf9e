/*
 * Drives the bill-center form plugins through fire. Fire takes a JSON event naming the plugin
 * class, form id, event and arguments, and returns what the plugin produced: view actions, a
 * cancel flag, an error or page data. Tests send events in the order a user would cause them, such
 * as an item click followed by the closed callback of the form it opened. They then check both the
 * answer and the DataStore records the plugin wrote. The constant prefixes are open JSON objects
 * ending in a comma; each call appends its event fields and the closing brace.
 */
package kd.imc.sim.billcenter;

import com.alibaba.fastjson.JSONObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.sim.ApiTestSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BillCenterPluginTest extends ApiTestSupport {
    private static final String LOG_LIST = "{\"plugin\":\"kd.imc.sim.formplugin.billcenter.SimBillLogListPlugin\","
            + "\"formId\":\"sim_bill_log\",";

    @BeforeEach
    void data() throws Exception {
        load("/bill-center-plugins.json");
    }

    @Test
    void billLogList() throws Exception {
        // beforePackageData for row 201 fills that row's inner_param with a JSON text holding the
        // bill number and status.
        JSONObject page = fire(LOG_LIST + "\"event\":\"beforePackageData\",\"pageData\":[201]}");
        assertEquals("{\"billNo\":\"PK-0001\",\"status\":\"issued\"}", page.getJSONArray("pageData").getJSONObject(0).getString("inner_param"));

        // Pushing the callback status for log 201 writes a platform_front_callback record for
        // PK-0001 with op_type "2".
        fire(LOG_LIST + "\"event\":\"afterDoOperation\",\"operateKey\":\"push_callback_status\","
                + "\"selectedRows\":[{\"pk\":201}]}");
        assertEquals("2", DataStore.find("platform_front_callback", new QFilter("billno", "=", "PK-0001").toArray())
                .get(0).getString("op_type"));
        // operate type 1 is not result-status data; a bill the front system does not know is refused
        assertTrue(fire(LOG_LIST + "\"event\":\"afterDoOperation\",\"operateKey\":\"push_callback_status\","
                + "\"selectedRows\":[{\"pk\":202}]}").getString("error").contains("不属于结果状态"));
        assertTrue(fire(LOG_LIST + "\"event\":\"afterDoOperation\",\"operateKey\":\"push_callback_status\","
                + "\"selectedRows\":[{\"pk\":204}]}").getString("error").contains("PK-0009"));
        // Only the call for 201 saved a callback; the refused rows 202 and 204 wrote nothing.
        assertEquals(1, DataStore.find("platform_front_callback", null).size());

        // push_bill_status opens the sim_push_status_condition form as its first view action.
        JSONObject dialog = fire(LOG_LIST + "\"event\":\"afterDoOperation\",\"operateKey\":\"push_bill_status\"}");
        assertEquals("sim_push_status_condition", dialog.getJSONArray("view").getJSONObject(0)
                .getJSONObject("showForm").getString("formId"));
    }

    private static final String DATA_LIST = "{\"plugin\":\"kd.imc.sim.formplugin.billcenter.SimIsomerismBillDataListPlugin\","
            + "\"formId\":\"sim_isomerism_bill_data\",";
    private static final String DATA_FORM = "{\"plugin\":\"kd.imc.sim.formplugin.billcenter.SimIsomerismBillDataFormPlugin\","
            + "\"formId\":\"sim_isomerism_bill_data\",";

    /**
     * Returns the first view action the plugin emitted. Most checks here look inside its showForm
     * or a notification.
     */
    private static JSONObject firstView(JSONObject out) {
        return out.getJSONArray("view").getJSONObject(0);
    }

    @Test
    void billCenterDataList() throws Exception {
        // Clicking addrelateinvoice for bill 501 opens a form with close callback addRelateInvoice
        // and fillInBillType Positive.
        JSONObject fill = firstView(fire(DATA_LIST + "\"selectedRows\":[{\"pk\":501}],\"event\":\"itemClick\","
                + "\"itemKey\":\"addrelateinvoice\"}")).getJSONObject("showForm");
        assertEquals("addRelateInvoice", fill.getString("closeCallBack"));
        assertEquals("Positive", fill.getJSONObject("customParams").getString("fillInBillType"));
        // a bill without an organization opens the dialog too
        DataStore.get("sim_isomerism_bill_data", 501L).set("org", null);
        assertEquals("addRelateInvoice", firstView(fire(DATA_LIST + "\"selectedRows\":[{\"pk\":501}],\"event\":\"itemClick\","
                + "\"itemKey\":\"addrelateinvoice\"}")).getJSONObject("showForm").getString("closeCallBack"));
        // Selecting 501 together with 502 is refused with an error notification instead of a form.
        assertTrue(firstView(fire(DATA_LIST + "\"selectedRows\":[{\"pk\":501},{\"pk\":502}],\"event\":\"itemClick\","
                + "\"itemKey\":\"addrelateinvoice\"}")).getString("showErrorNotification").contains("同时为正或者为负"));

        // rows are deleted one by one: 502 goes, then 504 (already pushed) stops the delete
        JSONObject delete = fire(DATA_LIST + "\"selectedRows\":[{\"pk\":502},{\"pk\":504}],\"event\":\"beforeDoOperation\","
                + "\"operateKey\":\"delete\"}");
        // The whole operation is cancelled, yet 502 is already gone while 504 remains, which pins
        // the row-by-row order of the delete.
        assertTrue(delete.getBooleanValue("cancel"));
        assertTrue(delete.getString("error").contains("不能够删除"));
        assertEquals(null, DataStore.get("sim_isomerism_bill_data", 502L));
        assertTrue(DataStore.get("sim_isomerism_bill_data", 504L) != null);

        // a pushable bill's lines become all-electronic ordinary before the zero-total bill stops the push
        assertTrue(fire(DATA_LIST + "\"selectedRows\":[{\"pk\":501},{\"pk\":503}],\"event\":\"beforeDoOperation\","
                + "\"operateKey\":\"push\"}").getString("error").contains("BC-0003"));
        // Bill 501's first item is read after the failed push, showing that the change made before
        // BC-0003 stopped the push was kept.
        assertEquals("10xdp", DataStore.get("sim_isomerism_bill_data", 501L)
                .getDynamicObjectCollection("sim_isomerism_item_data").get(0).getString("invoice_type"));

        JSONObject link = firstView(fire(DATA_LIST + "\"selectedRows\":[{\"pk\":504,\"entryPk\":5041}],"
                + "\"event\":\"billListHyperLinkClick\",\"fieldName\":\"invoiceno\"}")).getJSONObject("showForm");
        // The invoice-number link on entry 5041 of bill 504 opens the related invoice with id 601.
        assertEquals(601L, link.getJSONObject("customParams").getLongValue("id"));
    }

    @Test
    void billCenterDataListCancelRelate() throws Exception {
        // cancelrelateinvoice on 504 opens a form with fillInOpType "2" and relation record 203 in
        // billRelateInvoices. It also adds a second view action that refreshes the list
        // billlistap.
        JSONObject cancel = fire(DATA_LIST + "\"selectedRows\":[{\"pk\":504}],\"event\":\"itemClick\",\"itemKey\":\"cancelrelateinvoice\"}");
        JSONObject form = firstView(cancel).getJSONObject("showForm");
        assertEquals("cancelRelateInvoice", form.getString("closeCallBack"));
        assertEquals("2", form.getJSONObject("customParams").getString("fillInOpType"));
        assertEquals(203L, form.getJSONObject("customParams").getJSONArray("billRelateInvoices").getJSONObject(0).getLongValue("id"));
        assertEquals("billlistap", cancel.getJSONArray("view").getJSONObject(1).getString("billList.refresh"));
        // Bill 501, which has no invoice filled in, gets an error notification instead.
        assertTrue(firstView(fire(DATA_LIST + "\"selectedRows\":[{\"pk\":501}],\"event\":\"itemClick\","
                + "\"itemKey\":\"cancelrelateinvoice\"}")).getString("showErrorNotification").contains("还未回填发票"));

        // With returnData ok true, each actionId maps to its own view actions, compared here as
        // the whole serialized view array.
        String closed = DATA_LIST + "\"event\":\"closedCallBack\",\"returnData\":{\"ok\":true},\"actionId\":";
        assertEquals("[{\"invokeOperation\":\"refresh\"},{\"showSuccessNotification\":\"取消回填成功。\"}]",
                fire(closed + "\"cancelRelateInvoice\"}").getString("view"));
        assertEquals("[{\"invokeOperation\":\"refresh\"},{\"showSuccessNotification\":\"确认回填发票成功。\"}]",
                fire(closed + "\"addRelateInvoice\"}").getString("view"));
        // openGetBillData only refreshes the form sim_isomerism_bill_data, with no notification.
        assertEquals("[{\"refresh\":\"sim_isomerism_bill_data\"}]", fire(closed + "\"openGetBillData\"}").getString("view"));
    }

    @Test
    void billCenterDataListGiftReceipt() throws Exception {
        String before = DATA_LIST + "\"event\":\"beforeDoOperation\",\"operateKey\":\"creategiftreceipt\",\"selectedRows\":";
        // The same row given twice counts as one bill, so the operation goes on. Two different
        // bills are cancelled with a tip.
        assertFalse(fire(before + "[{\"pk\":504,\"billNo\":\"BC-0004\"},{\"pk\":504,\"billNo\":\"BC-0004\"}]}").getBooleanValue("cancel"));
        JSONObject two = fire(before + "[{\"pk\":501,\"billNo\":\"BC-0001\"},{\"pk\":504,\"billNo\":\"BC-0004\"}]}");
        assertTrue(two.getBooleanValue("cancel"));
        assertEquals("仅允许勾选一条数据进行生成小票码。", firstView(two).getString("showTipNotification"));

        // After a successful creategiftreceipt, the success pk 501 is passed as billcenterId to a
        // new sim_gift_receipt form in ADDNEW status.
        JSONObject created = firstView(fire(DATA_LIST + "\"event\":\"afterDoOperation\",\"operateKey\":\"creategiftreceipt\","
                + "\"success\":true,\"successPkIds\":[501]}")).getJSONObject("showForm");
        assertEquals("sim_gift_receipt", created.getString("formId"));
        assertEquals("ADDNEW", created.getString("status"));
        assertEquals(501L, created.getJSONObject("customParams").getLongValue("billcenterId"));
        assertEquals("creategiftreceipt", created.getString("closeCallBack"));
        // Closing that form and disabling a receipt each just invoke a refresh.
        assertEquals("[{\"invokeOperation\":\"refresh\"}]", fire(DATA_LIST + "\"event\":\"closedCallBack\","
                + "\"actionId\":\"creategiftreceipt\"}").getString("view"));
        assertEquals("[{\"invokeOperation\":\"refresh\"}]", fire(DATA_LIST + "\"event\":\"afterDoOperation\","
                + "\"operateKey\":\"disablegiftreceipt\"}").getString("view"));

        // The giftstatus link on bill 504 opens receipt 701 in VIEW status.
        JSONObject link = firstView(fire(DATA_LIST + "\"selectedRows\":[{\"pk\":504}],\"event\":\"billListHyperLinkClick\","
                + "\"fieldName\":\"giftstatus\"}")).getJSONObject("showForm");
        assertEquals(701L, link.getLongValue("pkId"));
        assertEquals("VIEW", link.getString("status"));
    }

    @Test
    void billCenterDataListAfterOperations() throws Exception {
        String op = DATA_LIST + "\"selectedRows\":[{\"pk\":501}],\"operateKey\":";
        // Before custom_issue, the plugin sets the batch-size option to "0".
        assertEquals("0", fire(op + "\"custom_issue\",\"event\":\"beforeDoOperation\"}").getString("option.batchop_batchsize"));
        // After success, the progress form gets the successful pks as a JSON array text. After
        // failure, the view stays empty.
        JSONObject progress = firstView(fire(op + "\"custom_issue\",\"event\":\"afterDoOperation\",\"success\":true,"
                + "\"successPkIds\":[501]}")).getJSONObject("showForm");
        assertEquals("sim_bill_center_process", progress.getString("formId"));
        assertEquals("[501]", progress.getJSONObject("customParams").getString("pks"));
        assertEquals("[]", fire(op + "\"custom_issue\",\"event\":\"afterDoOperation\",\"success\":false}").getString("view"));

        // hand_sync_bill_data and scan_load_bill both open forms closing with openGetBillData, the
        // callback that refreshes the bill form.
        JSONObject sync = firstView(fire(op + "\"hand_sync_bill_data\",\"event\":\"afterDoOperation\"}")).getJSONObject("showForm");
        assertEquals("sim_get_bill_data", sync.getString("formId"));
        assertEquals("openGetBillData", sync.getString("closeCallBack"));
        JSONObject scan = firstView(fire(op + "\"scan_load_bill\",\"event\":\"afterDoOperation\"}")).getJSONObject("showForm");
        assertEquals("sim_push_status_condition", scan.getString("formId"));
        assertEquals("scanQrcode", scan.getJSONObject("customParams").getString("opType"));
        assertEquals("openGetBillData", scan.getString("closeCallBack"));
    }

    @Test
    void billCenterDataForm() throws Exception {
        // update_match_goods on selected row 0 of bill 501's item entry updates that line's
        // product_name and reports one line updated.
        JSONObject matched = fire(DATA_FORM + "\"pkId\":501,\"selectRows\":{\"sim_isomerism_item_data\":[0]},"
                + "\"event\":\"afterDoOperation\",\"operateKey\":\"update_match_goods\"}");
        assertEquals("1条明细行的信息更新成功。", firstView(matched).getString("showSuccessNotification"));
        assertEquals("停车服务", DataStore.get("sim_isomerism_bill_data", 501L)
                .getDynamicObjectCollection("sim_isomerism_item_data").get(0).getString("product_name"));

        // Selecting rows 0 and 1 makes the operation fail with an error naming P-WASH.
        assertTrue(fire(DATA_FORM + "\"pkId\":501,\"selectRows\":{\"sim_isomerism_item_data\":[0,1]},"
                + "\"event\":\"afterDoOperation\",\"operateKey\":\"update_match_goods\"}").getString("error").contains("P-WASH"));
        // An empty selection gives an error notification rather than an error.
        assertTrue(firstView(fire(DATA_FORM + "\"pkId\":501,\"selectRows\":{\"sim_isomerism_item_data\":[]},"
                + "\"event\":\"afterDoOperation\",\"operateKey\":\"update_match_goods\"}")).getString("showErrorNotification")
                .contains("未勾选"));
        // The form refuses to push bill 503.
        assertTrue(fire(DATA_FORM + "\"pkId\":503,\"event\":\"beforeDoOperation\",\"operateKey\":\"push\"}")
                .getString("error").contains("不能下推"));
    }

    @Test
    void billCenterPrint() throws Exception {
        String print = "{\"plugin\":\"kd.imc.sim.formplugin.billcenter.BillCenterPrintPlugin\","
                + "\"formId\":\"sim_isomerism_bill_data\",\"event\":\"loadCustomData\",\"pkId\":";
        // The first print of 505 creates a qrcode beginning JSPK01-PK-0001- and saves it on
        // platform_front_bill 301.
        String code = fire(print + "505}").getJSONArray("customDataRows").getJSONObject(0).getString("qrcode");
        assertTrue(code.startsWith("JSPK01-PK-0001-"));
        assertEquals(code, DataStore.get("platform_front_bill", 301L).getString("qrcode"));
        // Printing again returns the saved code, so the code is created once and then reused.
        assertEquals(code, fire(print + "505}").getJSONArray("customDataRows").getJSONObject(0).getString("qrcode"));
        // Bill 506's system code NOMAP has no configuration, so the print reports an error and
        // returns no rows.
        JSONObject noMapping = fire(print + "506}");
        assertEquals("当前系统编码“NOMAP”未匹配到配置数据。", noMapping.getString("error"));
        assertTrue(noMapping.getJSONArray("customDataRows") == null);
    }
}
