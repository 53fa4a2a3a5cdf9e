/*
 * Serves the open API entry point: it turns the raw parameter map into a RequestVo, checks the
 * required fields, decodes the data payload, then dispatches by interface code to an
 * OpenApiService implementation created by reflection. For systems in NOT_CHECK_BUSINESS_SYSTEM,
 * and for EAS calling the callback-config-init interface, the payload is Base64 (IMAC_QR passes it
 * unchanged). All other systems must exist in invsm_app_access_config and pass its validity check,
 * and their payload is AES-decoded with that record's settings. The response data is encoded back
 * the same way, the call is written to an ApiLogService log, and exceptions become failed results
 * that carry the request trace id.
 */
package kd.imc.sim.formplugin.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.service.ApiLogService;
import kd.imc.bdm.common.util.AesUtil;
import kd.imc.bdm.common.util.Base64Util;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.sdk.annotation.SdkDeprecated;

public class OpenApiPlugin implements IBillWebApiPlugin {

    private static final Log LOG = LogFactory.getLog(OpenApiPlugin.class);

    public static final String IGNORE_SYS = "IMAC_QR";

    public static final String KINGDEE_CLOUD = "KINGDEECLOUD";

    public static final String KINGDEE_EAS = "EAS";

    public static final String XK = "XKQJ";


    /**
     * EAS is not in this set; isNotCheckSystem exempts it only for one interface code.
     */
    private static final ImmutableSet<String> NOT_CHECK_BUSINESS_SYSTEM = ImmutableSet.of(IGNORE_SYS, KINGDEE_CLOUD, XK);


    @Override
    @SdkDeprecated
    public ApiResult doCustomService(Map<String, Object> params) {
        // A null map is rejected here because the JSON round trip below would not yield a
        // RequestVo to validate.
        if (null == params) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("传入参数无效，请核对。", "OpenApiPlugin_0", "imc-sim-webapi"));
        }
        // Serialising the map and parsing it again maps the request keys onto RequestVo fields.
        RequestVo requestVo = JSON.parseObject(JSON.toJSONString(params), RequestVo.class);

        LOG.info("SimOpenApi请求id:" + requestVo.getRequestId());
        // 校验参数
        ApiResult apiResult = apiCommonCheckValid(requestVo);
        if (!apiResult.getSuccess()) {
            return apiResult;
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("openApi原始传入参数" + JSON.toJSONString(requestVo));
        }
        DynamicObject businessSys = null;
        if (isNotCheckSystem(requestVo)) {
            if (!IGNORE_SYS.equals(requestVo.getBusinessSystemCode())) {
                String businessData;
                try {
                    // A decoding exception and an empty decoded result both give the same
                    // decryption-failure response.
                    businessData = Base64Util.decodeToString(requestVo.getData(), "UTF-8");
                } catch (Exception e) {
                    LOG.error("openApi数据加解密失败", e);
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            ResManager.loadKDString("数据解密失败，请核对数据加密方式。", "OpenApiPlugin_1", "imc-sim-webapi"));
                }
                if (StringUtils.isEmpty(businessData)) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            ResManager.loadKDString("数据解密失败，请核对数据加密方式。", "OpenApiPlugin_1", "imc-sim-webapi"));
                }
                requestVo.setData(businessData);
                if (LOG.isInfoEnabled()) {
                    LOG.info("openApi解密后数据 " + requestVo.getInterfaceCode() + " == " + businessData);
                }
            }
        } else {
            try {
                // 校验系统是否存在是否合法，解密数据
                businessSys = decryptData(requestVo);
            } catch (MsgException e) {
                return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
            }
        }

        OpenApiInterfaceCodeEnum apiCode = OpenApiInterfaceCodeEnum.getInterfaceByCode(requestVo.getInterfaceCode());
        // An unknown interface code or one with no implementation class skips to the
        // unsupported-interface failure at the end.
        if (null != apiCode && !StringUtils.isEmpty(apiCode.getImpl())) {
            try {

                // 入口扩展
                requestVo = before(requestVo);

                //根据入参接口编码生成对应的接口日志
                ApiLogService apiLogService = new ApiLogService(requestVo.getInterfaceCode(), "openApi", JSONObject.toJSONString(requestVo));
                // 反射调用具体接口
                Class<OpenApiService> clazz = (Class<OpenApiService>) Class.forName(apiCode.getImpl());
                OpenApiService openApiService = clazz.newInstance();
                ApiResult result = openApiService.processer(requestVo);
                // Captured before encoding, so the log saved below holds the plain response; when
                // it is blank, the result message is logged instead.
                String response = result.getData() == null ? "" : result.getData().toString();
                if (LOG.isInfoEnabled()) {
                    LOG.info("openApi原始返回参数" + SerializationUtils.toJsonString(result));
                }
                // 加密返回数据
                if (result.getSuccess() || ApiErrCodeEnum.ALLE_NOT_LOGIN.getCode().equals(result.getErrorCode())
                        || ErrorType.RPA_CONFIRM_STATUS_ERROR.getCode().equals(result.getErrorCode())
                        || ApiErrCodeEnum.BILL_RISK_CONTROL.getCode().equals(result.getErrorCode())
                        || ApiErrCodeEnum.BILL_RISK_UNLOCK_FAIL.getCode().equals(result.getErrorCode()))
                {
                    if (null != result.getData() && StringUtils.isNotBlank(response)) {
                        if (isNotCheckSystem(requestVo)) {
                            if (!IGNORE_SYS.equals(requestVo.getBusinessSystemCode())) {
                                result.setData(Base64Util.encode(response, "UTF-8"));
                            }
                        } else {
                            // Same AesUtil call as in decryptData, but with mode 0 where the
                            // request used 1.
                            result.setData(AesUtil.getData(businessSys, 0, response));
                        }
                    }
                }
                if (LOG.isInfoEnabled()) {
                    LOG.info("openApi加密后返回参数" + SerializationUtils.toJsonString(result));
                }
                apiLogService.saveLog(StringUtils.isBlank(response) ? result.getMessage() : response);
                return result;
            } catch (Exception e) {
                LOG.error("openApi系统异常", e);
                // A MsgException keeps its own code and message, falling back to
                // ErrorType.EXCEPTION and a generic busy message when blank. Every branch appends
                // ", traceid:" and the current trace id.
                if (e instanceof MsgException) {
                    MsgException e1 = (MsgException) e;
                    String errorCode = StringUtils.isBlank(e1.getErrorCode()) ? ErrorType.EXCEPTION.getCode() : e1.getErrorCode();
                    return ResponseVo.fail(errorCode, String.format("%s，traceid:%s", StringUtils.isEmpty(e1.getErrorMsg()) ? ResManager.loadKDString("系统忙，请稍后重试。", "OpenApiPlugin_3", "imc-sim-webapi") : e1.getErrorMsg(), RequestContext.get().getTraceId()));
                } else if (e instanceof JSONException) {
                    String errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "OpenApiPlugin_8", "imc-sim-webapi"), e.getMessage());
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format("%s，traceid:%s", errorMsg, RequestContext.get().getTraceId()));
                }
                String errorMsg = e.getMessage();
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format("%s，traceid:%s", StringUtils.isEmpty(errorMsg) ? ResManager.loadKDString("系统忙，请稍后重试。", "OpenApiPlugin_3", "imc-sim-webapi") : errorMsg, RequestContext.get().getTraceId()));
            }
        }
        // Reached only when the interface code has no enum entry or no implementation.
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                String.format(ResManager.loadKDString("不支持的接口“%s”。", "OpenApiPlugin_2", "imc-sim-webapi"), requestVo.getInterfaceCode()));
    }

    /**
     * 二开扩展方式
     */
    private RequestVo before(RequestVo vo) {
        // The config value for the business system is split on commas. With fewer than four parts
        // nothing happens, and parts beyond the fourth are ignored. The first four parts are the
        // invokeService arguments, and the request goes as a map whose errorCode defaults to OK.
        String config = ImcConfigUtil.getValue("sim_openapi_before", vo.getBusinessSystemCode());
        if (StringUtils.isNotBlank(config)) {
            String[] configs = config.split(",");
            if (configs.length >= 4) {
                LOG.info("二开扩展处理{}", config);
                Map<String, String> requestDataMap = new HashMap<>(4);
                requestDataMap.put("interfaceCode", vo.getInterfaceCode());
                requestDataMap.put("businessSystemCode", vo.getBusinessSystemCode());
                requestDataMap.put("errorCode", ApiErrCodeEnum.OK.getCode());
                requestDataMap.put("data", vo.getData());
                Object resultObj = DispatchServiceHelper.invokeService(configs[0], configs[1], configs[2], configs[3], requestDataMap);
                String result = SerializationUtils.toJsonString(resultObj);
                JSONObject resultJson = JSONObject.parseObject(result);
                // Any errorCode other than OK, including a missing one, aborts the request with
                // the service's message.
                if (!ApiErrCodeEnum.OK.getCode().equals(resultJson.getString("errorCode"))) {
                    throw new MsgException(resultJson.getString("errorCode"), resultJson.getString("message"));
                }
                // Empty returned data keeps the original payload.
                if (StringUtils.isNotEmpty(resultJson.getString("data"))) {
                    vo.setData(resultJson.getString("data"));
                }
            }
        }

        return vo;
    }

    /**
     * 校验业务系统，验证加密
     *
     * @param requestVo 入参
     */
    private DynamicObject decryptData(final RequestVo requestVo) {
        // Loads the access config for the business system code from cache; a missing record fails
        // with an unknown-system error.
        DynamicObject businessSys = BusinessDataServiceHelper.loadSingleFromCache("invsm_app_access_config", "code,name,encryption_type, aes_pwds, is_valid", new QFilter("code", "=", requestVo.getBusinessSystemCode()).toArray());
        if (null == businessSys) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("未知业务系统编码“%s”。", "OpenApiPlugin_4", "imc-sim-webapi"), requestVo.getBusinessSystemCode()));
        }
        // The validity check runs before decryption, so an invalid system is rejected with the
        // code and message CallbackHelperUtil returns.
        CallbackResponseVo response = CallbackHelperUtil.checkBusinessSystemValid(businessSys);
        if (!ApiErrCodeEnum.OK.getCode().equals(response.getCode())) {
            throw new MsgException(response.getCode(), response.getMessage());
        }
        String businessData;
        try {
            businessData = AesUtil.getData(businessSys, 1, requestVo.getData());
        } catch (Exception e) {
            LOG.error("openApi数据加解密失败", e);
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据解密失败，请核对数据加密方式。", "OpenApiPlugin_1", "imc-sim-webapi"));
        }

        // An empty decrypted payload is treated as a decryption failure, just like an exception.
        if (StringUtils.isEmpty(businessData)) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据解密失败，请核对数据加密方式。", "OpenApiPlugin_1", "imc-sim-webapi"));
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("openApi解密后数据 " + requestVo.getInterfaceCode() + " == " + businessData);
        }
        requestVo.setData(businessData);
        return businessSys;
    }

    /**
     * True for any code in NOT_CHECK_BUSINESS_SYSTEM, or for EAS only when the interface is
     * EAS_CALLBACK_CONFIG_INIT; every other EAS call goes through decryptData.
     */
    private boolean isNotCheckSystem(final RequestVo requestVo) {
        if (NOT_CHECK_BUSINESS_SYSTEM.contains(requestVo.getBusinessSystemCode())) {
            return true;
        }
        return OpenApiInterfaceCodeEnum.EAS_CALLBACK_CONFIG_INIT.getCode().equals(requestVo.getInterfaceCode())
                && KINGDEE_EAS.equals(requestVo.getBusinessSystemCode());

    }

    /**
     * 参数校验
     *
     * @param requestVo 传入参数
     * @return 校验结果
     */
    protected ApiResult apiCommonCheckValid(RequestVo requestVo) {
        // Checks run in order and the first failure is returned: null request, then interfaceCode,
        // businessSystemCode and data must be non-empty.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入参数无效，请核对。", "OpenApiPlugin_0", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(requestVo.getInterfaceCode())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("接口参数“interfaceCode”不能为空。", "OpenApiPlugin_5", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(requestVo.getBusinessSystemCode())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("接口参数“businessSystemCode”不能为空。", "OpenApiPlugin_6", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("接口参数“data”不能为空。", "OpenApiPlugin_7", "imc-sim-webapi"));
        }
        // The environment check applies only to XKQJ, and only when both the request's env and the
        // env.type system property are non-blank. For example, env "test" against env.type "prod"
        // fails unless the openApi setting ignore_env is "1".
        if (XK.equals(requestVo.getBusinessSystemCode())) {
            String currentEnv = System.getProperty("env.type");
            if (StringUtils.isNotBlank(requestVo.getEnv()) && StringUtils.isNotBlank(currentEnv)) {
                boolean ignoreEnv = "1".equals(ImcConfigUtil.getValue("openApi", "ignore_env"));
                if (!ignoreEnv && !requestVo.getEnv().equals(currentEnv)) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("请求环境“%1$s”与当前环境“%2$s”不匹配。", "OpenApiPlugin_9", "imc-sim-webapi"), requestVo.getEnv(), currentEnv));
                }
            }
        }
        return ResponseVo.success("");
    }
}
