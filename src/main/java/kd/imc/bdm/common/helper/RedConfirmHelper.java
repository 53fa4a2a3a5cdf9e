/*
 * Helpers for red confirmation bills: a query filter scoped to an organization, and the rule for
 * which tax number may revoke a bill.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 红字确认单（sim_red_confirm_bill）公共方法
 */
public class RedConfirmHelper {

    /**
     * 组织下按红字确认单编号查询的过滤条件（确认单属于该组织，或由该组织使用）
     */
    public static QFilter getFilter(String redConfirmBillNo, Long orgPk) {
        // Matches bills that the organization owns or uses; either one is enough.
        QFilter orgFilter = new QFilter("org", "=", orgPk).or(new QFilter("useorg", "=", orgPk));
        return new QFilter("number", "=", redConfirmBillNo).and(orgFilter);
    }

    /**
     * 可撤销方的税号：只有录入方可以撤销。待对方确认（02、03）的确认单可撤销；无需确认（01）或
     * 双方已确认（04）的确认单在未开具红字发票前可撤销。其他状态不可撤销，返回空串。
     */
    public static String getRedConfirmRevokeTaxNo(DynamicObject redConfirmBill) {
        String confirmStatus = redConfirmBill.getString("confirmstatus");
        boolean revocable;
        if ("02".equals(confirmStatus) || "03".equals(confirmStatus)) {
            revocable = true;
        } else if ("01".equals(confirmStatus) || "04".equals(confirmStatus)) {
            // For 01 or 04, a filled invoice number blocks revocation. For example, status 04 with
            // an empty invoice number is revocable.
            revocable = StringUtils.isBlank(redConfirmBill.getString("invoiceno"));
        } else {
            revocable = false;
        }
        if (!revocable) {
            return "";
        }
        // enteridentity "1" returns the buyer tax number; any other value returns the seller tax
        // number.
        return "1".equals(redConfirmBill.getString("enteridentity"))
                ? redConfirmBill.getString("buyertaxno") : redConfirmBill.getString("salertaxno");
    }
}
