/*
 * Converts percentage text to decimal text.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * 税率写法转换
 */
public class TaxRateUtil {

    /** 百分数转小数：13% -> 0.13，1.5% -> 0.015 */
    public static String percent2Point(String percent) {
        String number = percent.trim();
        if (number.endsWith("%")) {
            number = number.substring(0, number.length() - 1);
        }
        // The "%" is optional, so "13" also gives "0.13". "6.00%" gives 0.0600, which becomes
        // "0.06". Null input throws at trim, and non-numeric text throws NumberFormatException.
        return new BigDecimal(number).movePointLeft(2).stripTrailingZeros().toPlainString();
    }
}
