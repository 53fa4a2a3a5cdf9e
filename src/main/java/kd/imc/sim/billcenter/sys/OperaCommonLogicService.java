/*
 * Checks that an Opera bill balances by summing the amount of each row in the item entry. Rows
 * whose item_type is payment count as payments and all others as charges. One check compares the
 * two totals over the whole bill; the other requires them to match within every folio_no.
 */
package kd.imc.sim.billcenter.sys;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;

/**
 * Opera（酒店前台系统）账单的金额校验。Opera 账单明细 sim_isomerism_item_data 中 item_type 为 payment 的是支付项，
 * 其余是消费项；folio_no 是明细所属的账夹号。
 */
public class OperaCommonLogicService {

    public static final String PAYMENT_ITEM_TYPE = "payment";

    /**
     * 消费项总金额与支付项总金额是否相等
     */
    public boolean dealCheckItemPaymentAmountMethod(DynamicObject billObject) {
        BigDecimal itemAmount = BigDecimal.ZERO;
        BigDecimal paymentAmount = BigDecimal.ZERO;
        for (DynamicObject item : billObject.getDynamicObjectCollection(BillCenterInvoiceCommonService.ITEM_ENTRY)) {
            // item_type must equal "payment" exactly; "PAYMENT" or a null type counts as a charge.
            if (PAYMENT_ITEM_TYPE.equals(item.getString("item_type"))) {
                paymentAmount = paymentAmount.add(item.getBigDecimal("amount"));
            } else {
                itemAmount = itemAmount.add(item.getBigDecimal("amount"));
            }
        }
        // compareTo ignores scale, so 100.0 and 100.00 count as equal. An empty entry gives 0
        // against 0 and passes.
        return itemAmount.compareTo(paymentAmount) == 0;
    }

    /**
     * 每个账夹（folio_no）内消费项总额与支付项总额是否都相等
     */
    public boolean dealComparedAmountIsEqualMethod(DynamicObject billObject) {
        Map<String, BigDecimal> folioBalance = new HashMap<>(8);
        for (DynamicObject item : billObject.getDynamicObjectCollection(BillCenterInvoiceCommonService.ITEM_ENTRY)) {
            BigDecimal amount = item.getBigDecimal("amount");
            if (PAYMENT_ITEM_TYPE.equals(item.getString("item_type"))) {
                // Negating payments lets one running sum per folio reach zero when charges and
                // payments match; a 300 charge and a 300 payment give 0.
                amount = amount.negate();
            }
            // Rows with a null folio_no are summed together under the null key, which HashMap
            // allows.
            folioBalance.merge(item.getString("folio_no"), amount, BigDecimal::add);
        }
        for (BigDecimal balance : folioBalance.values()) {
            // One unbalanced folio fails the bill even when the totals agree. Folio A with 100
            // charged and 80 paid, plus folio B with 50 charged and 70 paid, totals 150 both ways
            // but fails here.
            if (balance.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }
}
