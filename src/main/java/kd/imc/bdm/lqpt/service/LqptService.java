/*
 * Sends an LqptRequest to the platform and wraps the reply as an LqptResponse, parsing its data
 * into the request's own response class.
 */
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.lqpt.model.request.base.LqptRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;

/**
 * 乐企平台客户端：请求以 JSON 发往开票平台上该请求的操作路径，应答 data 转为请求对应的应答类型
 */
public class LqptService {

    public LqptResponse send(LqptRequest request) {
        JSONObject answer = AllEleServiceHelper.callPlatform(request.getRequestPath(), request);
        // When the reply has no data, the response carries null data rather than an empty object.
        Object data = answer.get("data");
        // The reply's code and message become errcode and description. The data is written back to
        // JSON and parsed again, which turns a generic JSON value into the typed class, for
        // example QueryVehicleCertificateInfoResponse.
        return new LqptResponse(answer.getString("code"), answer.getString("message"),
                data == null ? null : JSON.parseObject(JSON.toJSONString(data), request.getResponseClass()));
    }
}
