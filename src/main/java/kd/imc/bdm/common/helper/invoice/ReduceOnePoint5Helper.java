/*
 * Computes tax amounts for reduced-rate simple collection, rounding each result half up to two
 * decimals. The caller supplies the levy rate.
 */
package kd.imc.bdm.common.helper.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 减按计征的税额计算：简易征收率（5% 或 3%）减按 1.5% 计征。
 * 含税金额先按征收率换算为不含税销售额，再乘以计征税率；不含税金额直接乘以计征税率。
 */
public class ReduceOnePoint5Helper {

    private static final BigDecimal FIVE_PERCENT = new BigDecimal("1.05");
    private static final BigDecimal THREE_PERCENT = new BigDecimal("1.03");

    /** 按 5% 简易征收减按 1.5%：不含税金额的税额 */
    public static BigDecimal getTaxAmountBHS(BigDecimal amount, BigDecimal taxRate, String revenueCode) {
        return amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    /** 按 5% 简易征收减按 1.5%：含税金额的税额 = 含税金额 / 1.05 * 1.5% */
    public static BigDecimal getTaxAmountHS(BigDecimal amountWithTax, BigDecimal taxRate, String revenueCode) {
        // The division keeps 10 decimals before the multiplication, so rounding to two places
        // happens once. For example, 1050 with rate 0.015 gives 1000.0000000000 × 0.015, which
        // rounds to 15.00.
        return amountWithTax.divide(FIVE_PERCENT, 10, RoundingMode.HALF_UP).multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    /** 按 3% 简易征收减按计征：不含税金额的税额 */
    public static BigDecimal getTaxAmountBHSForReducedThreePercent(BigDecimal amount, BigDecimal taxRate) {
        return amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    /** 按 3% 简易征收减按计征：含税金额的税额 = 含税金额 / 1.03 * 计征税率 */
    public static BigDecimal getTaxAmountHSForReducedThreePercent(BigDecimal amountWithTax, BigDecimal taxRate) {
        // Same shape with 1.03: for example, 1030 with rate 0.01 gives 1000 × 0.01 = 10.00.
        return amountWithTax.divide(THREE_PERCENT, 10, RoundingMode.HALF_UP).multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }
}
