/*
 * Tests the reupload and recreate operations on invoice files. The reupload flow runs in order. An
 * operation opens a time-selection form, its OK button returns a cleaned range and type list, and
 * the list plugin's closed callback with that range changes each file's remotefilestatus. A stop
 * flag in CacheHelper persists across calls, so setup removes it before every test. The recreate
 * test also shows that a configuration row, read through ImcConfigUtil's cache, changes what the
 * operation does.
 */
package kd.imc.sim.invoice;

import com.alibaba.fastjson.JSONObject;
import kd.bos.stub.DataStore;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.ApiTestSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InvoiceFilePluginTest extends ApiTestSupport {
    private static final String LIST = "{\"plugin\":\"kd.imc.sim.formplugin.invoice.InvoiceFileListPlugin\","
            + "\"formId\":\"sim_vatinvoice_file\",";
    /**
     * RANGE closes the event object and is appended as its last member: one day, with the types
     * pdf and xml.
     */
    private static final String RANGE = "\"returnData\":{\"start_date\":\"2026-12-01 00:00:00\","
            + "\"end_date\":\"2026-12-02 00:00:00\",\"filetype\":\"pdf,xml\"}}";

    @BeforeEach
    void data() throws Exception {
        load("/invoice-file.json");
        CacheHelper.remove("sim_reload_stop");
    }

    private static String status(long id) {
        return DataStore.get("sim_vatinvoice_file", id).getString("remotefilestatus");
    }

    @Test
    void selectTimeThenReupload() throws Exception {
        JSONObject form = fire(LIST + "\"event\":\"afterDoOperation\",\"operateKey\":\"reupload_start\"}")
                .getJSONArray("view").getJSONObject(0).getJSONObject("showForm");
        assertEquals("reupload_start", form.getString("closeCallBack"));

        // The picked end is earlier than the start, and the type list has an empty entry. The
        // plugin drops the empty entry and still returns a range of exactly 24 × 3600000 ms, one
        // day.
        JSONObject picked = fire("{\"plugin\":\"kd.imc.sim.formplugin.invoice.InvoiceFileSelectTimePlugin\","
                + "\"formId\":\"sim_vatinvoice_file_time\",\"values\":{\"start_date\":\"2026-12-01 08:30:00\","
                + "\"end_date\":\"2026-12-01 00:00:00\",\"filetype\":\"pdf,,xml\"},\"event\":\"click\",\"key\":\"btnok\"}")
                .getJSONArray("view").getJSONObject(0).getJSONObject("returnDataToParent");
        assertEquals("pdf,xml", picked.getString("filetype"));
        assertEquals(24 * 3600_000L, picked.getDate("end_date").getTime() - picked.getDate("start_date").getTime());

        // reupload_selecttime sets status "2" on files 21 and 23, the pdf and xml files in the
        // range.
        fire(LIST + "\"event\":\"closedCallBack\",\"actionId\":\"reupload_selecttime\"," + RANGE);
        assertEquals("2", status(21));
        assertEquals("2", status(23));

        // a stop request is a flag the workers read; a new start clears it
        fire(LIST + "\"event\":\"afterDoOperation\",\"operateKey\":\"reupload_stop\"}");
        assertEquals("1", CacheHelper.get("sim_reload_stop"));

        // a jpg left to upload is outside the chosen types
        DataStore.get("sim_vatinvoice_file", 24L).set("remotefilestatus", "2");
        // reupload_start then turns 21 and 23 to "1" and 22 to "3", while the jpg 24 stays at "2".
        // It also writes a platform_file_store record with fd fd9001 and a name built from the
        // buyer, the invoice number and 113.00.
        fire(LIST + "\"event\":\"closedCallBack\",\"actionId\":\"reupload_start\"," + RANGE);
        assertEquals("2", status(24));
        assertEquals("1", status(21));
        assertEquals("3", status(22));
        assertEquals("1", status(23));
        JSONObject stored = JSONObject.parseObject(DataStore.dumpJson()).getJSONArray("platform_file_store").getJSONObject(0);
        assertEquals("fd9001", stored.getString("fd"));
        assertEquals("深圳买方有限公司_24440000000000000001_113.00.pdf", stored.getString("file_name"));
    }

    @Test
    void recreateFiles() throws Exception {
        fire("{\"plugin\":\"kd.imc.sim.formplugin.invoice.op.InvoiceFileRecreateOp\",\"formId\":\"sim_vatinvoice_file\","
                + "\"selectedRows\":[{\"pk\":21},{\"pk\":23}],\"event\":\"beginOperationTransaction\"}");
        // pdf and its jpg snapshot, and the xml, rebuilt on the local file store; remote copies to upload again
        for (long id : new long[]{21, 23, 24}) {
            assertEquals("2", status(id));
            // Each rebuilt file's localfileurl matches exactly one bos_attachment_file path.
            String url = DataStore.get("sim_vatinvoice_file", id).getString("localfileurl");
            assertEquals(1, DataStore.find("bos_attachment_file", new kd.bos.orm.query.QFilter("path", "=", url).toArray()).size());
        }
        // Invoice 11's snapshot url is the jpg named after its invoice number.
        assertEquals("/imc/sim/24440000000000000001.jpg", DataStore.get("sim_vatinvoice", 11L).getString("snapshoturl"));
        // File 22 was not selected and keeps status "1".
        assertEquals("1", status(22));

        // with the upload service configured to retry, the operation rebuilds nothing
        load("/invoice-file.json");
        DataStore.save(newSetting());
        // The cached config is dropped so the operation reads the new retry_upload row. It is
        // dropped again at the end so later tests do not keep it.
        kd.imc.bdm.common.util.ImcConfigUtil.removeCache("invoicefile_config");
        fire("{\"plugin\":\"kd.imc.sim.formplugin.invoice.op.InvoiceFileRecreateOp\",\"formId\":\"sim_vatinvoice_file\","
                + "\"selectedRows\":[{\"pk\":21}],\"event\":\"beginOperationTransaction\"}");
        // With retry_upload set to Y, file 21 keeps status "1".
        assertEquals("1", status(21));
        kd.imc.bdm.common.util.ImcConfigUtil.removeCache("invoicefile_config");
    }

    /**
     * Builds the invsm_param_configuration row that sets retry_upload to Y under the
     * invoicefile_config type.
     */
    private static kd.bos.dataentity.entity.DynamicObject newSetting() {
        kd.bos.dataentity.entity.DynamicObject setting = kd.bos.servicehelper.BusinessDataServiceHelper
                .newDynamicObject("invsm_param_configuration");
        setting.set("config_type", "invoicefile_config");
        setting.set("config_key", "retry_upload");
        setting.set("config_value", "Y");
        return setting;
    }
}
