/*
 * Sends JSON over HttpURLConnection. uploadFile2S3 posts a Base64-encoded file with extra fields
 * and headers, optionally through a proxy parsed by toProxy, and unwraps the data of a reply whose
 * code is 0000. postJson posts a JSON string directly and returns the raw reply text.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 工具
 */
public class HttpUtil {

    private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);

    /**
     * 上传文件到文件服务器（S3）：文件内容（Base64）、文件名与表单参数以 JSON 提交，
     * 返回文件服务器应答的 data；应答 code 非 0000 时抛出异常。
     *
     * @param proxy 代理，格式 host:port，为空不走代理
     */
    public static String uploadFile2S3(String url, String proxy, InputStream inputStream, String fileName,
                                       Map<String, String> headers, Map<String, String> body) throws IOException {
        JSONObject request = new JSONObject(true);
        if (body != null) {
            // Body entries go in first, so fileName and file overwrite any entries of the same
            // name.
            request.putAll(body);
        }
        request.put("fileName", fileName);
        // The whole stream is read into memory. It is read to the end but not closed here, so the
        // caller still owns it.
        request.put("file", Base64.getEncoder().encodeToString(readAll(inputStream)));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(toProxy(proxy));
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (headers != null) {
            // Headers are set after Content-Type, so a Content-Type header from the caller
            // replaces the default.
            headers.forEach(conn::setRequestProperty);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        String text;
        // Error statuses are read from the error stream so that the platform's message can be
        // reported. A missing stream leaves the text empty.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        }
        LOGGER.info("uploadFile2S3 {} status:{}", fileName, status);
        JSONObject answer = StringUtils.isBlank(text) ? null : JSONObject.parseObject(text);
        // Any 4xx or 5xx status fails even with a 0000 body. With no body, the message is the
        // status, such as 502.
        if (status >= 400 || answer == null || !"0000".equals(answer.getString("code"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件上传失败：%s", "HttpUtil_0",
                    "imc-bdm-common"), answer == null ? String.valueOf(status) : answer.getString("message")));
        }
        return answer.getString("data");
    }

    /**
     * 以 JSON 提交请求，返回应答原文；应答状态为 4xx、5xx 时抛出 IOException
     */
    public static String postJson(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static Proxy toProxy(String proxy) {
        // A blank value, or one without a colon, means a direct connection.
        if (StringUtils.isBlank(proxy) || !proxy.contains(":")) {
            return Proxy.NO_PROXY;
        }
        // Splits at the last colon: the host is everything before it, and the trimmed rest is the
        // port. A non-numeric port throws NumberFormatException.
        int i = proxy.lastIndexOf(':');
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.substring(0, i),
                Integer.parseInt(proxy.substring(i + 1).trim())));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
