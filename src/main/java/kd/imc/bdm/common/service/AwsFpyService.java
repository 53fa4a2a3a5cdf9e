/*
 * Calls the invoice cloud over HTTP with JSON bodies. getAppJson wraps business parameters with
 * the clientId configured for the tax number, posts them to the configured base URL plus the
 * interface name, and renames the reply's code, message and data to errcode, description and data.
 * getAccessToken posts client credentials to auth/token. Both go through post, which returns the
 * reply text for any status that has a body. The class keeps no state, so one instance from
 * newInstance can be reused.
 */
package kd.imc.bdm.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 发票云（AWS）应用接口客户端：以税号所用应用的身份调用发票云的应用接口。
 * 地址为参数配置 imc_platform/url，接口名为路径最后一段，请求与应答均为 JSON。
 */
public class AwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    private AwsFpyService() {
    }

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    public String getBaseUrl() {
        return ImcConfigUtil.getValue("imc_platform", "url");
    }

    /**
     * 调用应用接口 api，业务参数为 param。返回 errcode（"0000" 为成功）、description 与 data。
     */
    public JSONObject getAppJson(String api, String taxNo, Map<String, String> param) throws IOException {
        // The configuration looked up for the tax number supplies the clientId sent in the
        // request.
        AwsConfigDTO awsConfig = AllEleServiceHelper.getAwsConfig(taxNo);
        // An ordered JSONObject keeps keys in insertion order, so clientId, taxNo and data are
        // serialized in that order.
        JSONObject request = new JSONObject(true);
        request.put("clientId", awsConfig.getClientId());
        request.put("taxNo", taxNo);
        request.put("data", param);
        // The reply is not checked here; a failure code from the platform is passed through as
        // errcode for the caller to test.
        JSONObject answer = JSON.parseObject(post(getBaseUrl() + "/" + api, request.toJSONString()));
        JSONObject ret = new JSONObject(true);
        ret.put("errcode", answer.getString("code"));
        ret.put("description", answer.getString("message"));
        ret.put("data", answer.get("data"));
        return ret;
    }

    private static String post(String url, String body) throws IOException {
        LOGGER.info(String.format("发票云请求[%s]", url));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        // Replies with status 400 or above are read from the error stream, so an error body comes
        // back as text just like a success. Only a status with no body throws.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            if (in == null) {
                throw new IOException(String.format("发票云请求失败[%s]", status));
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Releases the connection even when reading fails.
            conn.disconnect();
        }
    }

    /**
     * 以应用的 clientId、clientSecret 换取访问令牌（auth/token），失败时抛出异常
     */
    public String getAccessToken(String clientId, String clientSecret) throws IOException {
        JSONObject request = new JSONObject(true);
        request.put("clientId", clientId);
        request.put("clientSecret", clientSecret);
        JSONObject answer = JSON.parseObject(post(getBaseUrl() + "/auth/token", request.toJSONString()));
        if (!"0000".equals(answer.getString("code"))) {
            throw new IOException(String.format("获取访问令牌失败[%s]", answer.getString("message")));
        }
        return answer.getJSONObject("data").getString("access_token");
    }

    /**
     * 访问发票云的代理（参数配置 dim_imc_config_fpy/proxy，host:port），未配置为 null
     */
    public String getProxy() {
        return ImcConfigUtil.getValue("dim_imc_config_fpy", "proxy");
    }
}
