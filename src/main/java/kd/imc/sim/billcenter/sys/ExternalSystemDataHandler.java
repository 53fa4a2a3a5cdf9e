/*
 * Sends JSON requests to the external bill system at the configured imc_platform url and turns the
 * answers into results or business exceptions. Every public method builds an insertion-ordered
 * JSONObject and passes it through the private call. That method posts it, logs the reply, accepts
 * it only when code is "0000", and returns its data. getExternalSystemData takes the request built
 * by createRequestParam and fetches bills, tagging each with the system code. It hands them to
 * SimCommonGetDataLogic to generate application bills and reports any failure as one BillErrorVo
 * instead of throwing.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.formplugin.billcenter.SimCommonGetDataLogic;

/**
 * 单据中心与外部（前端）系统的交互：获取单据（并生成开票申请单）、获取小票码、推送结果状态回调。
 * 请求以 JSON 提交到 imc_platform/url 下的 billcenter/<操作>。
 */
public class ExternalSystemDataHandler {

    private static final Log LOGGER = LogFactory.getLog(ExternalSystemDataHandler.class);

    /**
     * 调用外部系统，返回应答的 data；外部系统拒绝或不可达时抛出业务异常
     */
    private static Object call(String operation, JSONObject request) {
        // For operation getQrCode the target is the configured url followed by
        // /billcenter/getQrCode.
        String url = ImcConfigUtil.getValue("imc_platform", "url") + "/billcenter/" + operation;
        String text;
        try {
            text = HttpUtil.postJson(url, request.toJSONString());
        } catch (Exception e) {
            // Any transport failure is logged with its stack trace and rethrown as KDBizException
            // carrying only the message. Callers therefore catch one exception type for both
            // network and business failures.
            LOGGER.error("ExternalSystemDataHandler " + operation, e);
            throw new KDBizException(String.format(ResManager.loadKDString("调用外部系统失败：%s",
                    "ExternalSystemDataHandler_0", "imc-sim-webapi"), e.getMessage()));
        }
        LOGGER.info("ExternalSystemDataHandler {} response:{}", operation, text);
        // A blank reply becomes an empty object. Its missing code then fails the "0000" check
        // below instead of causing a parse error.
        JSONObject answer = StringUtils.isBlank(text) ? new JSONObject() : JSONObject.parseObject(text);
        if (!"0000".equals(answer.getString("code"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("外部系统返回失败：%s",
                    "ExternalSystemDataHandler_1", "imc-sim-webapi"), answer.getString("message")));
        }
        // data may be null, a JSON array or any other JSON value; each caller decides how to read
        // it.
        return answer.get("data");
    }

    /**
     * 手工推送回调通知（结果状态）给外部系统
     *
     * @param param systemCode、innerParam、billNo、opType
     */
    public static void dealPushCallBackStatusToFrontSystem(JSONObject param) {
        // new JSONObject(true) keeps insertion order, so the fields are serialized in the order
        // they are put.
        JSONObject request = new JSONObject(true);
        request.put("systemCode", param.getString("systemCode"));
        request.put("billNo", param.getString("billNo"));
        request.put("opType", param.getString("opType"));
        request.put("innerParam", param.getString("innerParam"));
        // The returned data is ignored; only a failure, thrown as KDBizException, reaches the
        // caller.
        call("pushCallBackStatus", request);
    }

    /**
     * 获取外部系统订单的小票码
     *
     * @param param billNo、systemCode
     */
    public String dealGetQrCodeMethod(JSONObject param) {
        JSONObject request = new JSONObject(true);
        request.put("systemCode", param.getString("systemCode"));
        request.put("billNo", param.getString("billNo"));
        Object qrCode = call("getQrCode", request);
        // A null data gives null; any other value, such as a number, is turned into its string
        // form.
        return qrCode == null ? null : qrCode.toString();
    }

    /**
     * 扫码获取单据的请求参数：系统来源编码、系统分组（捷顺停车、票务等按组对接）、订单号与扫码用户
     *
     * @param param sysSource、billNo、userId
     */
    public static JSONObject createRequestParam(JSONObject param) {
        String systemCode = param.getString("sysSource");
        JSONObject request = new JSONObject(true);
        request.put("systemCode", systemCode);
        // systemGroup is computed from the same sysSource value. sysSource itself is sent on as
        // systemCode, the key getExternalSystemData later reads.
        request.put("systemGroup", new SimCommonGetDataLogic().dealSpecialSystemCodeMethod(systemCode));
        request.put("billNo", param.getString("billNo"));
        request.put("userId", param.getString("userId"));
        return request;
    }

    /**
     * 从外部系统获取单据并生成开票申请单（未生成过的推送生成），返回待开票的开票申请单；
     * 外部系统或生成失败时返回只含一张 BillErrorVo（失败原因）的列表
     */
    public static List<BillVo> getExternalSystemData(JSONObject requestParam) {
        // list is the one result on every path: empty, a single error entry, or the generated
        // application bills.
        List<BillVo> list = new ArrayList<>(8);
        String systemCode = requestParam.getString("systemCode");
        Object data;
        try {
            data = call("getBillData", requestParam);
        } catch (KDBizException e) {
            // A failed call does not propagate; its message becomes the single BillErrorVo entry,
            // keyed by the requested billNo.
            list.add(errorVo(requestParam.getString("billNo"), systemCode, e.getMessage()));
            return list;
        }
        List<BillVo> frontBills = new ArrayList<>(8);
        // Only an array reply is read; any other data shape leaves frontBills empty. Each element
        // must be a JSON object, or the cast throws ClassCastException.
        if (data instanceof JSONArray) {
            for (Object bill : (JSONArray) data) {
                BillVo billVo = ((JSONObject) bill).toJavaObject(BillVo.class);
                billVo.setSystemSource(systemCode);
                frontBills.add(billVo);
            }
        }
        // No bills means an empty result, not an error, and nothing is pushed for generation.
        if (frontBills.isEmpty()) {
            return list;
        }
        // All fetched bills are pushed in one batch together with the scanning userId. The success
        // flag of the result then decides between an error entry and the generated bills.
        ApiResult result = new SimCommonGetDataLogic().dealPushGenerateBillMethod(frontBills,
                requestParam.getString("userId"), systemCode);
        if (!result.getSuccess()) {
            list.add(errorVo(requestParam.getString("billNo"), systemCode, result.getMessage()));
            return list;
        }
        // The result data is rendered to text and parsed back as a list of BillVo, whatever object
        // type the generation step stored in it.
        list.addAll(JSONArray.parseArray(String.valueOf(result.getData()), BillVo.class));
        return list;
    }

    /**
     * BillErrorVo is added to the same List<BillVo> as real bills, so callers tell failures apart
     * by element type.
     */
    private static BillErrorVo errorVo(String billNo, String systemCode, String errorMsg) {
        BillErrorVo errorVo = new BillErrorVo();
        errorVo.setBillNo(billNo);
        errorVo.setSystemSource(systemCode);
        errorVo.setErrorMsg(errorMsg);
        return errorVo;
    }
}
