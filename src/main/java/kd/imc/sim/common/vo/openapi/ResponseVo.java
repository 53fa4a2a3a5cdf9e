/*
 * Static helpers that wrap results in the platform ApiResult for open-API replies. The code-taking
 * fail overloads swap the argument order because ApiResult.fail takes the message first and the
 * code second.
 */
package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;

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

    public static ApiResult fail(ApiErrCodeEnum errCode) {
        // Splits the enum into its code and message and goes through the two-argument fail, so the
        // argument swap is done in one place.
        return fail(errCode.getCode(), errCode.getMsg());
    }

    /** 成功，带提示信息和数据 */
    public static ApiResult success(String message, String data) {
        ApiResult result = ApiResult.success(data);
        result.setMessage(message);
        return result;
    }

    /** 成功，带提示信息和数据；对象数据以 JSON 文本返回 */
    public static ApiResult success(String message, Object data) {
        // A null or String argument is passed through unchanged, and any other object is first
        // turned into JSON text with fastjson. The String cast selects the String overload, which
        // also sets the message.
        return success(message, data == null || data instanceof String ? (String) data
                : com.alibaba.fastjson.JSON.toJSONString(data));
    }
}
