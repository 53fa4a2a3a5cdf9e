/*
 * Checks a business system record before a callback is served and returns the result as a
 * CallbackResponseVo carrying either an error code or the OK code.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.openapi.CallbackResponseVo;

/**
 * 业务系统合法性校验
 */
public class CallbackHelperUtil {

    public static CallbackResponseVo checkBusinessSystemValid(DynamicObject businessSys) {
        // The enabled flag is checked first, so a disabled system without a key reports only that
        // it is disabled. The message names the system by its code.
        if (!businessSys.getBoolean("is_valid")) {
            return new CallbackResponseVo(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "业务系统“%s”未启用。", "CallbackHelperUtil_0", "imc-bdm-common"), businessSys.getString("code")));
        }
        if (StringUtils.isBlank(businessSys.getString("aes_pwds"))) {
            return new CallbackResponseVo(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "业务系统“%s”未配置加密密钥。", "CallbackHelperUtil_1", "imc-bdm-common"), businessSys.getString("code")));
        }
        return new CallbackResponseVo(ApiErrCodeEnum.OK.getCode(), ApiErrCodeEnum.OK.getMsg());
    }
}
