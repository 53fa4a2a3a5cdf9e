/*
 * Rounds prices and quantities to the decimal scale of the invoice kind chosen by isAllEle,
 * validates text input, and converts between tax-exclusive and tax-inclusive unit prices. The
 * converters divide an amount by the quantity when both are present, and otherwise derive the
 * result from the other price and the tax rate.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * 单价的计算与精度：税控票单价最多 8 位小数，数电票最多 13 位小数；整数部分都不超过 12 位
 */
public class PriceHelper {

    private static final int TAX_CONTROL_SCALE = 8;

    private static final int ALL_ELE_SCALE = 13;

    private static final int MAX_INTEGER_DIGITS = 12;

    private static int scale(boolean isAllEle) {
        return isAllEle ? ALL_ELE_SCALE : TAX_CONTROL_SCALE;
    }

    /** 金额 / 数量（或金额 / 单价），按票种精度四舍五入并去掉末尾的 0 */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal divisor, Boolean isAllEle) {
        // A zero divisor throws ArithmeticException, and a null isAllEle counts as false. For
        // example, 100 / 3 gives 33.33333333 at the tax-control scale.
        return amount.divide(divisor, scale(Boolean.TRUE.equals(isAllEle)), RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** 单价按票种精度四舍五入 */
    public static BigDecimal getValue(BigDecimal price, boolean isAllEle) {
        if (price == null) {
            return null;
        }
        // Decimals are only ever cut, never added. A value within the limit keeps its decimals, a
        // longer one is rounded half-up, and a negative scale is treated as 0. For example,
        // 1.123456789 at the tax-control limit becomes 1.12345679.
        return price.setScale(Math.min(Math.max(price.scale(), 0), scale(isAllEle)), RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** 单价的整数部分超长时不合法 */
    public static void checkPriceLegal(BigDecimal price, String fieldName, boolean isAllEle) {
        // Digits are counted on the truncated absolute value, so the sign and decimals do not
        // count; 1234567890123.5 has 13 digits and fails.
        if (price != null && price.abs().setScale(0, RoundingMode.DOWN).toPlainString().length() > MAX_INTEGER_DIGITS) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s整数部分不能超过%2$s位。",
                    "PriceHelper_0", "imc-sim-common"), fieldName, MAX_INTEGER_DIGITS));
        }
    }

    /** 单价文本规整：空值原样返回；非数字或整数部分超长时抛出 KDBizException；小数按票种精度四舍五入 */
    public static String getStrValue(String price, String fieldName, boolean isAllEle) {
        if (StringUtils.isBlank(price)) {
            return price;
        }
        BigDecimal value;
        try {
            // Surrounding spaces are trimmed before parsing.
            value = new BigDecimal(price.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s格式不正确。", "PriceHelper_1",
                    "imc-sim-common"), fieldName));
        }
        checkPriceLegal(value, fieldName, isAllEle);
        return getValue(value, isAllEle).toPlainString();
    }

    /** 不含税单价推含税单价：有数量时为含税金额 / 数量，否则为单价 × (1 + 税率) */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal num, BigDecimal includeTaxAmount,
                                                  BigDecimal price, boolean isAllEle) {
        // With a tax rate of 0.13, quantity 2 and an inclusive amount of 226 give 113; without a
        // quantity, price 100 gives 113.
        if (num != null && num.signum() != 0 && includeTaxAmount != null) {
            return calcPriceOrNum(includeTaxAmount, num, isAllEle);
        }
        return getValue(price.multiply(BigDecimal.ONE.add(taxRate)), isAllEle);
    }

    /** 含税单价推不含税单价：有数量时为不含税金额 / 数量，否则为含税单价 / (1 + 税率) */
    public static BigDecimal getUnitPriceByHS(BigDecimal taxRate, BigDecimal num, BigDecimal amount,
                                              BigDecimal includeTaxPrice, boolean isAllEle) {
        if (num != null && num.signum() != 0 && amount != null) {
            return calcPriceOrNum(amount, num, isAllEle);
        }
        // For example, an inclusive price of 113 at a tax rate of 0.13 gives 100.
        return calcPriceOrNum(includeTaxPrice, BigDecimal.ONE.add(taxRate), isAllEle);
    }
}
