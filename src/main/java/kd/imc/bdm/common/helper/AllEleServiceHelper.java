/*
 * Sends JSON requests to the invoicing platform and turns its answers into this module's result
 * types. callPlatform is the one network path: it reads the base URL from configuration, POSTs the
 * serialized request to base/operation, and returns the parsed answer, adding an error code when
 * the answer has none. doPost and doPostList go through callAllEle, which takes the operation from
 * the request's own request_path and adds the tax number to the body. They then copy code, message
 * and success into a DTO and convert data to the caller's class. getAwsConfig and
 * elePaperInvoiceAbolish build their JSON bodies by hand and call callPlatform directly.
 */
package kd.imc.bdm.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 开票平台（税局通道、设备、消息服务）的客户端：请求以 JSON POST 到设置 imc_platform/url 下的操作路径，
 * 应答为 {"code": ..., "message": ..., "data": ...}，code 为 0000 时成功。
 */
public class AllEleServiceHelper {

    private static final Log LOG = LogFactory.getLog(AllEleServiceHelper.class);

    /**
     * Milliseconds, applied to both connect and read, so one call can wait about 60 seconds in
     * total before it fails with MsgException.
     */
    private static final int TIMEOUT = 30000;

    /**
     * 调用开票平台的一个操作，返回平台应答（含 code、message、data）；网络不通时抛出 MsgException
     */
    public static JSONObject callPlatform(String operation, Object request) {
        String base = ImcConfigUtil.getValue("imc_platform", "url");
        // A missing or empty URL fails before any connection is opened, using the generic
        // exception code.
        if (base == null || base.isEmpty()) {
            throw new MsgException(ErrorType.EXCEPTION.getCode(), "开票平台地址未配置（imc_platform/url）");
        }
        String body = JSON.toJSONString(request);
        HttpURLConnection conn = null;
        try {
            // The operation is joined to the base with a slash, so the base should not end with
            // one and the operation should not start with one, or the URL gets a double slash.
            conn = (HttpURLConnection) new URL(base + "/" + operation).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // For status 400 and above the error stream is read, so the platform's JSON error body
            // is still parsed. getErrorStream can return null, which becomes empty text below.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text;
            try (InputStream stream = in) {
                text = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only the length of the answer is logged, not its content.
            LOG.info("platform " + operation + " <- " + text.length() + " chars");
            // An empty body becomes an empty object, so the code check below can fill it in.
            JSONObject answer = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
            // An answer without a code, for example an empty 502 reply, ends with code 0002 and
            // message "HTTP 502", so isSuccess reports false.
            if (!answer.containsKey("code")) {
                answer.put("code", ErrorType.EXCEPTION.getCode());
                answer.put("message", "HTTP " + conn.getResponseCode());
            }
            return answer;
        } catch (IOException e) {
            throw new MsgException(ErrorType.EXCEPTION.getCode(), "开票平台请求失败：" + e.getMessage());
        } finally {
            // The connection is disconnected on success and on failure alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 平台应答是否成功 */
    public static boolean isSuccess(JSONObject answer) {
        // Success means the code equals "0000"; a missing code gives false.
        return ErrorType.SUCCESS.getCode().equals(answer.getString("code"));
    }

    /**
     * 数电接口：请求对象的 request_path 为操作路径，另带税号 taxNo；应答的 data 转为 clazz
     */
    public static <T> AllEleResponseDTO<T> doPost(String taxNo, Object request, Class<T> clazz) {
        // Network failures and a missing request_path surface as MsgException, while
        // platform-level failures come back with success set to false.
        JSONObject answer = callAllEle(taxNo, request);
        AllEleResponseDTO<T> response = new AllEleResponseDTO<>();
        response.setErrcode(answer.getString("code"));
        response.setDescription(answer.getString("message"));
        response.setSuccess(isSuccess(answer));
        Object data = answer.get("data");
        if (data != null) {
            // The round trip through text converts whatever JSON value data holds into clazz.
            response.setData(JSON.parseObject(JSON.toJSONString(data), clazz));
        }
        return response;
    }

    /**
     * 数电分页列表接口：应答 data 为 {"totalElement", "pageNo", "pageSize", "list": [...]}
     */
    public static <T> AllEleResponseListDTO<T> doPostList(String taxNo, Object request, Class<T> clazz) {
        JSONObject answer = callAllEle(taxNo, request);
        AllEleResponseListDTO<T> response = new AllEleResponseListDTO<>();
        response.setErrcode(answer.getString("code"));
        response.setDescription(answer.getString("message"));
        response.setSuccess(isSuccess(answer));
        // The paging fields and the list are read only when data is present; otherwise the DTO
        // keeps its defaults.
        JSONObject data = answer.getJSONObject("data");
        if (data != null) {
            response.setTotalElement(data.getInteger("totalElement"));
            response.setPageNo(data.getInteger("pageNo"));
            response.setPageSize(data.getInteger("pageSize"));
            JSONArray list = data.getJSONArray("list");
            // A missing list gives null data, not an empty list.
            response.setData(list == null ? null : list.toJavaList(clazz));
        }
        return response;
    }

    /** 税号在开票平台的接入配置（含加密密钥） */
    public static AwsConfigDTO getAwsConfig(String taxNo) {
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        JSONObject answer = callPlatform("aws/config", request);
        // Unlike doPost, a failed answer here throws, carrying the platform's own code and
        // message.
        if (!isSuccess(answer)) {
            throw new MsgException(answer.getString("code"), answer.getString("message"));
        }
        return JSON.parseObject(JSON.toJSONString(answer.get("data")), AwsConfigDTO.class);
    }

    /**
     * 数电纸票作废：按发票的销方税号、种类、代码、号码请平台作废
     */
    public static MsgResponse elePaperInvoiceAbolish(DynamicObject invoice, String abolishReason) {
        JSONObject request = new JSONObject();
        // The seller's tax number picks the platform account that handles the abolish request.
        request.put("taxNo", invoice.getString("salertaxno"));
        request.put("invoiceType", invoice.getString("invoicetype"));
        request.put("invoiceCode", invoice.getString("invoicecode"));
        request.put("invoiceNo", invoice.getString("invoiceno"));
        // The issue time is sent as text in the DateUtils.YYYY_MM_DD_HH_MM_SS format.
        request.put("issueTime", DateUtils.format(invoice.getDate("issuetime"), DateUtils.YYYY_MM_DD_HH_MM_SS));
        request.put("abolishReason", abolishReason);
        // The answer is returned whatever its code, so callers must check the code in the
        // MsgResponse.
        return toMsgResponse(callPlatform(AllEleInterfaceTypeEnum.ELE_PAPER_INVOICE_ABOLISH.getRequestPath(), request));
    }

    /** 平台应答转为消息应答：data 为 JSON 文本 */
    public static MsgResponse toMsgResponse(JSONObject answer) {
        Object data = answer.get("data");
        // Non-null data is serialized to JSON text; absent data stays null.
        return new MsgResponse(answer.getString("code"), answer.getString("message"),
                data == null ? null : JSON.toJSONString(data));
    }

    /** 数电接口：请求对象的 request_path 为操作路径，请求另带税号 taxNo */
    private static JSONObject callAllEle(String taxNo, Object request) {
        // The request must serialize to a JSON object. request_path is read from that serialized
        // form and stays in the body that is sent.
        JSONObject body = (JSONObject) JSON.toJSON(request);
        String path = body.getString("request_path");
        if (path == null || path.isEmpty()) {
            throw new MsgException(ErrorType.EXCEPTION.getCode(), "数电接口请求缺少 request_path");
        }
        // taxNo replaces any taxNo field already in the request.
        body.put("taxNo", taxNo);
        return callPlatform(path, body);
    }
}
