/*
 * Copies the five extension text fields between an invoicing request bill and a red confirmation,
 * in the direction the toBill flag picks.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 扩展字段（textfield1~5）在开票申请单与红字确认单之间传递
 */
public class ExtHelper {

    private static final String[] EXT_FIELDS = {"textfield1", "textfield2", "textfield3", "textfield4", "textfield5"};

    /**
     * @param bill           开票申请单
     * @param redConfirm     红字确认单
     * @param toBill         true：红字确认单的扩展字段补到单据为空的扩展字段；false：单据的扩展字段写到红字确认单
     */
    public static void addExtFieldBillToRedConfirm(DynamicObject bill, DynamicObject redConfirm, boolean toBill) {
        for (String field : EXT_FIELDS) {
            // With toBill set, a bill value is only filled in, never overwritten, and only from a
            // non-blank confirmation value.
            if (toBill) {
                if (StringUtils.isBlank(bill.getString(field)) && StringUtils.isNotBlank(redConfirm.getString(field))) {
                    bill.set(field, redConfirm.getString(field));
                }
            } else if (StringUtils.isNotBlank(bill.getString(field))) {
                redConfirm.set(field, bill.getString(field));
            }
        }
    }
}
