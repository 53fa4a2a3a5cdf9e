// Stand-in for the host's JSON helper (kd.bos.login.utils.JSONUtils): object to JSON text.
package kd.bos.login.utils;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
