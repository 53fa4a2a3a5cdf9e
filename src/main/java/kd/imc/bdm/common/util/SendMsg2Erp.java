/*
 * Calls the business system over HTTP with JSON bodies posted to the imc_platform/url config value
 * plus "/erp/" plus the operation. Both public methods build an ordered request and share post,
 * which maps the reply to a CallbackResponseVo. post catches every exception and turns it into an
 * error response instead of throwing.
 */
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.openapi.CallbackResponseVo;

/**
 * 调用业务系统（ERP）：拉取订单、回传消息。请求以 JSON 提交到 imc_platform/url 下的 erp/<操作>。
 */
public class SendMsg2Erp {

    private static final Log LOGGER = LogFactory.getLog(SendMsg2Erp.class);

    /**
     * 向业务系统发起操作（如 GET.ORDER 拉取订单），返回业务系统的应答
     */
    public static CallbackResponseVo send(String systemCode, String operate, String billNo) {
        // JSONObject(true) keeps insertion order, so the fields go out in the order they are put.
        JSONObject request = new JSONObject(true);
        request.put("systemCode", systemCode);
        request.put("operate", operate);
        request.put("billNo", billNo);
        return post(operate, request);
    }

    /**
     * 回传消息给业务系统（如 ORDER.STATUS 单据校验失败）
     */
    public static CallbackResponseVo callBackMsg(String systemCode, String operate, Object msg) {
        JSONObject request = new JSONObject(true);
        request.put("systemCode", systemCode);
        request.put("operate", operate);
        // JSON.toJSON turns msg into a JSON tree, so it is nested as an object rather than as a
        // quoted string.
        request.put("msg", JSON.toJSON(msg));
        return post(operate, request);
    }

    private static CallbackResponseVo post(String operate, JSONObject request) {
        try {
            // The URL is read through ImcConfigUtil on each call, so after
            // removeCache("imc_platform") a changed address is used.
            String text = HttpUtil.postJson(ImcConfigUtil.getValue("imc_platform", "url") + "/erp/" + operate,
                    request.toJSONString());
            LOGGER.info("SendMsg2Erp {} response:{}", operate, text);
            // A blank body becomes an empty object, whose null code leads to the error branch with
            // a null message.
            JSONObject answer = StringUtils.isBlank(text) ? new JSONObject() : JSON.parseObject(text);
            // Only code "0000" counts as success. String data is kept as it is, and other data is
            // re-serialized, so {"code":"0000","data":{"a":1}} yields the data text {"a":1}.
            if ("0000".equals(answer.getString("code"))) {
                Object data = answer.get("data");
                return new CallbackResponseVo(ApiErrCodeEnum.OK.getCode(), answer.getString("message"),
                        data == null ? null : data instanceof String ? (String) data : JSON.toJSONString(data));
            }
            return new CallbackResponseVo(ApiErrCodeEnum.ERROR.getCode(), answer.getString("message"));
        } catch (Exception e) {
            LOGGER.error("SendMsg2Erp " + operate, e);
            return new CallbackResponseVo(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "调用业务系统失败：%s", "SendMsg2Erp_0", "imc-bdm-common"), e.getMessage()));
        }
    }
}
