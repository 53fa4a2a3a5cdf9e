/*
 * Small BigDecimal helpers for amounts: zero and sign checks delegated to BigDecimalUtil, and
 * conversion of a tax-exclusive amount to a tax-inclusive one.
 */
package kd.imc.sim.common.utils;

import kd.imc.bdm.common.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额计算的小工具
 */
public class MathUtils {

    /** 为 0（空值按 0 算：调用方以此跳过未传的金额） */
    public static boolean isZero(BigDecimal value) {
        return BigDecimalUtil.compareZero(value);
    }

    /** 为空或为 0 */
    public static boolean isNullOrZero(BigDecimal value) {
        // Makes the same call as isZero, so both methods give the same answer for any input, null
        // included.
        return BigDecimalUtil.compareZero(value);
    }

    /** 为负数（空值不算） */
    public static boolean bigDecimalIsNegativeValue(BigDecimal value) {
        return BigDecimalUtil.lessZero(value);
    }

    /** 不含税金额按税率换成含税金额，保留 2 位 */
    public static BigDecimal notIncludeTaxConvertToHs(BigDecimal amount, BigDecimal taxRate) {
        // For 100 at 0.13 this gives 113.00, and 33.33 at 0.13 gives 37.6629, rounded to 37.66. A
        // null amount or rate throws NullPointerException.
        return amount.multiply(BigDecimal.ONE.add(taxRate)).setScale(2, RoundingMode.HALF_UP);
    }
}
