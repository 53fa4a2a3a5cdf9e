/*
 * Rewrites a bill detail's quantity, price and unit from a goods record's business unit to its
 * invoice unit, with PriceHelper rounding the converted price.
 */
package kd.imc.sim.common.helper.goodsinfo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 按商品信息的单位换算（业务单位 materialunit → 开票单位 unit，换算率 unitconversion：1 业务单位 = 换算率 开票单位）
 */
public class UnitConversionHelp {

    /**
     * 明细单位为商品的业务单位时，数量乘以换算率、单价除以换算率，单位改为开票单位；金额不变
     */
    public void setUnitConversion(DynamicObject goods, BillDetailVo detail, boolean isAllEle) {
        String materialUnit = goods.getString("materialunit");
        BigDecimal rate = goods.getBigDecimal("unitconversion");
        // Nothing changes if the goods has no business unit, the rate is not positive, or the
        // detail uses a different unit. For example, detail unit box, business unit box, invoice
        // unit piece and rate 12 turn quantity 2 into 24 and price 120 into 10.
        if (StringUtils.isBlank(materialUnit) || rate.signum() <= 0 || !materialUnit.equals(detail.getUnits())) {
            return;
        }
        if (StringUtils.isNotBlank(detail.getQuantity())) {
            detail.setQuantity(new BigDecimal(detail.getQuantity()).multiply(rate).stripTrailingZeros().toPlainString());
        }
        if (StringUtils.isNotBlank(detail.getPrice())) {
            // The division keeps 34 significant digits before rounding to the invoice kind's
            // scale, so 100 / 3 becomes 33.3333333333333 for all-electronic invoices and
            // 33.33333333 otherwise.
            BigDecimal price = new BigDecimal(detail.getPrice()).divide(rate, MathContext.DECIMAL128);
            detail.setPrice(PriceHelper.getValue(price, isAllEle).toPlainString());
        }
        detail.setUnits(goods.getString("unit"));
    }
}
