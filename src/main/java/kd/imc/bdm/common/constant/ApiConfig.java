/*
 * Reads two open-API limits from the openapi configuration on every call and falls back to fixed
 * defaults. It also offers inclusive checks of a size against each limit.
 */
package kd.imc.bdm.common.constant;

import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 开放接口的处理上限：一次最多处理的单据数、一张发票最多的明细数。可由参数配置 openapi/disposeLimit、detailLimit 调整。
 */
public class ApiConfig {

    private static final int DEFAULT_DISPOSE_LIMIT = 50;

    private static final int DEFAULT_DETAIL_LIMIT = 2000;

    public static int getDisposeLimit() {
        return intValue("disposeLimit", DEFAULT_DISPOSE_LIMIT);
    }

    public static int getDetailLimit() {
        return intValue("detailLimit", DEFAULT_DETAIL_LIMIT);
    }

    /** 单据数不超过上限 */
    public static boolean checkDisposeLimit(int size) {
        // Inclusive: with the default 50, a size of 50 passes and 51 fails.
        return size <= getDisposeLimit();
    }

    /** 明细数不超过上限 */
    public static boolean checkDetailLimit(int size) {
        return size <= getDetailLimit();
    }

    /**
     * A value counts only if StringUtils.isNumeric accepts it, so null, empty, "-5" and "1.5" all
     * fall back to the default. "0" is accepted, and then any size above zero fails.
     */
    private static int intValue(String key, int defaultValue) {
        String value = ImcConfigUtil.getValue("openapi", key);
        return StringUtils.isNumeric(value) ? Integer.parseInt(value) : defaultValue;
    }
}
