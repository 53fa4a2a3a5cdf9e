// Stand-in for the tax authority's invoicing platform and the devices and message server behind
// it: one small HTTP server on loopback, on a free port. A client POSTs a JSON request to
// <url>/<operation>; the operation's handler answers JSON from what it is sent and what it keeps.
// What it keeps lives in the host store under entity names that begin with "platform_", so it is
// written back to the data file with the rest. The start and the tests call start(), which points
// the setting (invsm_param_configuration imc_platform/url) at this server.
package stub.platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.bdm.common.util.ImcConfigUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformServer {
    /** One operation of the platform. */
    public interface Handler {
        Object handle(JSONObject request);
    }

    /** Thrown by a handler for a refused request: answered as {"code": code, "message": ...}. */
    public static class Refused extends RuntimeException {
        private final String code;

        public Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static HttpServer server;

    static {
        // each area's operations register here
        FileStoreOperations.register();
        BillCenterOperations.register();
        ErpOperations.register();
        MessageOperations.register();
        RedConfirmOperations.register();
        InvoiceOperations.register();
        AllEQueryOperations.register();
        AllEleOpenRedOperations.register();
        VehicleOperations.register();
        BillOperations.register();
    }

    private PlatformServer() {
    }

    public static void register(String operation, Handler handler) {
        HANDLERS.put(operation, handler);
    }

    /** Starts the server once and points the setting at it; answers its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String op = exchange.getRequestURI().getPath().substring(1);
                byte[] body;
                int status = 200;
                try (InputStream in = exchange.getRequestBody()) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    Handler handler = HANDLERS.get(op);
                    Object answer;
                    if (handler == null) {
                        status = 404;
                        answer = error("404", "unknown operation " + op);
                    } else {
                        try {
                            answer = handler.handle(text.isEmpty() ? new JSONObject() : JSON.parseObject(text));
                        } catch (Refused e) {
                            answer = error(e.code, e.getMessage());
                        } catch (RuntimeException e) {
                            status = 500;
                            answer = error("500", String.valueOf(e));
                        }
                    }
                    body = JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect)
                            .getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        DataStore.delete("invsm_param_configuration",
                new QFilter("config_type", "=", "imc_platform").and("config_key", "=", "url").toArray());
        DynamicObject setting = new DynamicObject(new DynamicObjectType("invsm_param_configuration"));
        setting.set("config_type", "imc_platform");
        setting.set("config_key", "url");
        setting.set("config_value", url);
        DataStore.save(setting);
        ImcConfigUtil.removeCache("imc_platform");
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The success answer of the platform. */
    public static JSONObject ok(Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", "0000");
        answer.put("message", "success");
        answer.put("data", data);
        return answer;
    }

    public static JSONObject error(String code, String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("message", message);
        return answer;
    }
}
