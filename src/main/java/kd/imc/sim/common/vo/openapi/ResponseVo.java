package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;

/**
 * 开放接口返回结果
 */
public class ResponseVo {

    public static ApiResult success(Object data) {
        return ApiResult.success(data);
    }

    public static ApiResult fail(String message) {
        return ApiResult.fail(message);
    }

    public static ApiResult fail(String errorCode, String message) {
        return ApiResult.fail(message, errorCode);
    }
}
