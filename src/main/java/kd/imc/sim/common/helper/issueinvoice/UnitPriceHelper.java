package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * 数量的计算与精度（最多 8 位小数，整数部分不超过 12 位）
 */
public class UnitPriceHelper {

    private static final int SCALE = 8;

    /** 金额 / 单价 得数量，8 位小数四舍五入并去掉末尾的 0 */
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal price) {
        return amount.divide(price, SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** 数量文本规整：空值原样返回；非数字或整数部分超长时抛出 KDBizException */
    public static String getNumStrValue(String num, String fieldName) {
        if (StringUtils.isBlank(num)) {
            return num;
        }
        BigDecimal value;
        try {
            value = new BigDecimal(num.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s格式不正确。", "UnitPriceHelper_0",
                    "imc-sim-common"), fieldName));
        }
        if (value.abs().setScale(0, RoundingMode.DOWN).toPlainString().length() > 12) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s整数部分不能超过12位。", "UnitPriceHelper_1",
                    "imc-sim-common"), fieldName));
        }
        return value.setScale(Math.min(Math.max(value.scale(), 0), SCALE), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
