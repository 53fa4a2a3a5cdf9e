package kd.imc.sim.billcenter;

import com.alibaba.fastjson.JSONObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.sim.ApiTestSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        JSONObject page = fire(LOG_LIST + "\"event\":\"beforePackageData\",\"pageData\":[201]}");
        assertEquals("{\"status\":\"issued\"}", page.getJSONArray("pageData").getJSONObject(0).getString("inner_param"));

        fire(LOG_LIST + "\"event\":\"afterDoOperation\",\"operateKey\":\"push_callback_status\","
                + "\"selectedRows\":[{\"pk\":201}]}");
        assertEquals("2", DataStore.find("platform_front_callback", new QFilter("billno", "=", "PK-0001").toArray())
                .get(0).getString("op_type"));
        // operate type 1 is not result-status data; a bill the front system does not know is refused
        assertTrue(fire(LOG_LIST + "\"event\":\"afterDoOperation\",\"operateKey\":\"push_callback_status\","
                + "\"selectedRows\":[{\"pk\":202}]}").getString("error").contains("不属于结果状态"));
        assertTrue(fire(LOG_LIST + "\"event\":\"afterDoOperation\",\"operateKey\":\"push_callback_status\","
                + "\"selectedRows\":[{\"pk\":203}]}").getString("error").contains("PK-0009"));
        assertEquals(1, DataStore.find("platform_front_callback", null).size());

        JSONObject dialog = fire(LOG_LIST + "\"event\":\"afterDoOperation\",\"operateKey\":\"push_bill_status\"}");
        assertEquals("sim_push_status_condition", dialog.getJSONArray("view").getJSONObject(0)
                .getJSONObject("showForm").getString("formId"));
    }
}
