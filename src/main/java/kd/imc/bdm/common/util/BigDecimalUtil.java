/*
 * Provides null-tolerant checks and conversions for amounts, quantities and unit prices, plus
 * rounding of quantities and prices to a digit budget.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额、数量、单价的数值工具
 */
public class BigDecimalUtil {

    /** 是否为 0（null 视为 0） */
    public static boolean compareZero(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /** 是否小于 0（null 视为否） */
    public static boolean lessZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) < 0;
    }

    /**
     * Accepts anything BigDecimal parses after trimming, including signs and exponent forms such
     * as 1E3.
     */
    public static boolean isNumber(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 任意数值（数字、文本）转为 BigDecimal，空值为 0 */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        // Non-numeric text throws NumberFormatException.
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * 数量、单价按有效位数截取：整数位加小数位不超过 maxLength 位（小数部分四舍五入），去掉末尾的 0。
     */
    public static BigDecimal formatNumOrUnitPrice(BigDecimal value, int maxLength) {
        if (value == null) {
            return null;
        }
        BigDecimal v = value.stripTrailingZeros();
        int intDigits = v.precision() - v.scale();
        // Worked example with maxLength 8: 123.456789 has 3 integer digits, so scale becomes 5 and
        // the result is 123.45679. A value below 1 counts as one integer digit. An integer longer
        // than maxLength gets scale 0 and is never shortened.
        int scale = Math.max(0, Math.min(v.scale(), maxLength - Math.max(intDigits, 1)));
        return v.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
