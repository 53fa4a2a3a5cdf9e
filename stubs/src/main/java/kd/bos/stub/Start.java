// The start: does the host's part and no more. It loads the data file into the store, starts the
// invoicing-platform stand-in, makes one host call, prints what came back and writes the store
// back to the data file.
//   api <request.json>: the request's fields go into the params map of
//   OpenApiPlugin.doCustomService; a "data" given as JSON (not text) is first encoded as the
//   sending system would: plain for IMAC_QR, AES with the key of a system registered in
//   invsm_app_access_config, Base64 otherwise. An encoded answer is also printed decoded.
//   plugin <event.json>: creates the named form, list, print or operation plug-in on a stand-in
//   view over the store, fires the named event as the host would and prints what the view
//   recorded (PluginHost).
package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.AesUtil;
import kd.imc.sim.formplugin.openapi.OpenApiPlugin;
import stub.platform.PlatformServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !"api".equals(args[1]) && !"plugin".equals(args[1])) {
            System.err.println("usage: <data.json> api <request.json> | <data.json> plugin <event.json>");
            System.exit(2);
        }
        Path data = Paths.get(args[0]);
        DataStore.load(data);
        PlatformServer.start();
        try {
            String request = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
            if ("plugin".equals(args[1])) {
                System.out.println(JSON.toJSONString(PluginHost.run(JSON.parseObject(request, Feature.OrderedField)),
                        SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat,
                        SerializerFeature.DisableCircularReferenceDetect));
                DataStore.write(data);
                return;
            }
            System.out.println(JSON.toJSONString(api(request), SerializerFeature.PrettyFormat));
            DataStore.write(data);
        } finally {
            PlatformServer.stop();
        }
    }

    /** One web-API call as the host makes it; answers the result and, where it is encoded, its data decoded. */
    public static JSONObject api(String requestJson) throws Exception {
        JSONObject params = JSON.parseObject(requestJson, Feature.OrderedField);
        String system = params.getString("businessSystemCode");
        DynamicObject registered = BusinessDataServiceHelper.loadSingle("invsm_app_access_config", "aes_pwds",
                new QFilter("code", "=", system).toArray());
        Object rawData = params.get("data");
        if (rawData != null && !(rawData instanceof String)) {
            String text = JSON.toJSONString(rawData);
            params.put("data", "IMAC_QR".equals(system) ? text : registered != null
                    ? AesUtil.getData(registered, 0, text)
                    : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        }
        ApiResult result = new OpenApiPlugin().doCustomService(params);
        kd.bos.threads.ThreadPools.awaitTasks();
        JSONObject out = (JSONObject) JSON.toJSON(result);
        Object answer = result.getData();
        if (result.getSuccess() && answer instanceof String && !((String) answer).isEmpty() && !"IMAC_QR".equals(system)) {
            try {
                out.put("decodedData", registered != null ? AesUtil.getData(registered, 1, (String) answer)
                        : new String(Base64.getDecoder().decode((String) answer), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // the answer was not encoded
            }
        }
        return out;
    }
}
