package kd.imc.sim;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.Start;
import stub.platform.PlatformServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Loads a data set into the host store, starts the platform stand-in and calls the web API as the host does. */
public abstract class ApiTestSupport {

    /** Loads a data set (JSON text, or a resource path beginning with "/") and starts the platform stand-in. */
    protected static void load(String data) throws IOException {
        if (data.startsWith("/")) {
            try (InputStream in = ApiTestSupport.class.getResourceAsStream(data)) {
                data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        java.util.Set<String> configTypes = configTypes();
        DataStore.loadJson(data);
        // settings cached from the previous data set are read again from this one
        configTypes.addAll(configTypes());
        configTypes.forEach(kd.imc.bdm.common.util.ImcConfigUtil::removeCache);
        PlatformServer.start();
    }

    private static java.util.Set<String> configTypes() {
        java.util.Set<String> types = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject row : DataStore.find("invsm_param_configuration", null)) {
            types.add(row.getString("config_type"));
        }
        return types;
    }

    /** Calls OpenApiPlugin.doCustomService through the start; data (JSON) is encoded as the system would. */
    protected static JSONObject call(String interfaceCode, String businessSystemCode, Object data) throws Exception {
        JSONObject request = new JSONObject(true);
        request.put("interfaceCode", interfaceCode);
        request.put("businessSystemCode", businessSystemCode);
        request.put("requestId", "test");
        request.put("data", data);
        return Start.api(JSON.toJSONString(request));
    }

    /** Calls the web API as KINGDEECLOUD (Base64) with the data given as JSON text. */
    protected static JSONObject call(String interfaceCode, String json) throws Exception {
        return call(interfaceCode, "KINGDEECLOUD", JSON.parseObject(json));
    }

    /** The answer, checked to be a success. */
    protected static JSONObject ok(JSONObject answer) {
        org.junit.jupiter.api.Assertions.assertTrue(answer.getBooleanValue("success"), answer.getString("message"));
        return answer;
    }

    /** The first stored object of an entity whose field has the value. */
    protected static kd.bos.dataentity.entity.DynamicObject one(String entity, String field, Object value) {
        return DataStore.find(entity, new kd.bos.orm.query.QFilter(field, "=", value).toArray()).get(0);
    }

    /** Fires a plug-in event through the start's host part (PluginHost); answers what the view recorded. */
    protected static JSONObject fire(String eventJson) throws Exception {
        return kd.bos.stub.PluginHost.run(JSON.parseObject(eventJson));
    }
}
