/*
 * Two shortcuts into PriceHelper that always pass false for isAllEle, so quantities use the
 * 8-decimal tax-control scale for every invoice kind.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;

/**
 * 数量的计算与精度（税控票的精度：最多 8 位小数，整数部分不超过 12 位）
 */
public class UnitPriceHelper {

    /** 金额 / 单价 得数量，8 位小数四舍五入并去掉末尾的 0 */
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal price) {
        return PriceHelper.calcPriceOrNum(amount, price, false);
    }

    /** 数量文本规整：空值原样返回；非数字或整数部分超长时抛出 KDBizException */
    public static String getNumStrValue(String num, String fieldName) {
        return PriceHelper.getStrValue(num, fieldName, false);
    }
}
