/*
 * Copies one invoice's occupy status onto its wide-table rows and saves them.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 发票宽表（sim_invoice_wide，每张发票一行，invoiceid 为发票主键）的同步
 */
public class WideInvoiceSevice {

    /**
     * 把发票的占用状态（occupystatus）同步到其宽表行
     */
    public static void dealOneWideInvoiceOccupyStatus(DynamicObject invoice) {
        // Loads every wide row whose invoiceid equals this invoice's primary key. Zero, one or
        // several rows are handled the same way.
        DynamicObject[] rows = BusinessDataServiceHelper.load("sim_invoice_wide", "invoiceid,occupystatus",
                new QFilter("invoiceid", "=", invoice.getPkValue()).toArray());
        for (DynamicObject row : rows) {
            row.set("occupystatus", invoice.getString("occupystatus"));
        }
        // The update call is skipped when no wide row exists.
        if (rows.length > 0) {
            ImcSaveServiceHelper.update(rows);
        }
    }
}
