package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 税额计算
 */
public class TaxCalcUtil {

    /**
     * 计算税额。includeTax 为 true 时 amount 为含税金额：税额 = (含税金额 - 扣除额) / (1 + 税率) × 税率；
     * 否则税额 = (金额 - 扣除额) × 税率。reduced 为 true 时按减按 1% 征收计算：分母用 1 + 0.01、乘数为 1%。
     * 结果保留 scale 位小数（四舍五入）。
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, BigDecimal taxRate, Boolean includeTax,
                                    Boolean reduced, int scale) {
        BigDecimal base = amount.subtract(deduction == null ? BigDecimal.ZERO : deduction);
        BigDecimal rate = taxRate;
        if (Boolean.TRUE.equals(reduced)) {
            rate = new BigDecimal("0.01");
        }
        BigDecimal tax;
        if (Boolean.TRUE.equals(includeTax)) {
            tax = base.multiply(rate).divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP);
        } else {
            tax = base.multiply(rate);
        }
        return tax.setScale(scale, RoundingMode.HALF_UP);
    }

    /** 税率为文本（如 0.13）的税额计算，保留 2 位 */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean includeTax) {
        return calTax(amount, deduction, new BigDecimal(taxRate), includeTax, Boolean.FALSE, 2);
    }
}
