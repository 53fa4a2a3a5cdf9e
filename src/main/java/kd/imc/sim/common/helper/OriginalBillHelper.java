/*
 * Undoes the effect that deleted invoice requests had on their invoices. Each invoice is found by
 * code and number, and invoices that are not found are skipped. Every found invoice is released by
 * releaseOccupy, which clears its occupy status, saves it and then syncs the wide invoice record.
 * redBillDelete also resets the blue invoice's remaining red amount and tax line by line before
 * releasing it.
 */
package kd.imc.sim.common.helper;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.service.WideInvoiceSevice;

/**
 * 开票申请单删除时对发票的回退
 */
public class OriginalBillHelper {

    /**
     * 删除作废单据：其待作废发票（代码、号码）解除占用
     */
    public static void invalidBillDelete(List<Pair<String, String>> invalidInvoiceCodeNo) {
        for (Pair<String, String> codeNo : invalidInvoiceCodeNo) {
            DynamicObject invoice = loadInvoice(codeNo.getLeft(), codeNo.getRight());
            if (invoice != null) {
                releaseOccupy(invoice);
            }
        }
    }

    /**
     * 删除红字单据：原蓝票解除占用，明细的剩余可红冲金额、税额恢复为红字单据同行所占的金额、税额
     */
    public static void redBillDelete(List<DynamicObject> redBills, List<Pair<String, String>> invalidInvoiceCodeNo) {
        for (DynamicObject redBill : redBills) {
            DynamicObject blueInvoice = loadInvoice(redBill.getString("blueinvoicecode"), redBill.getString("blueinvoiceno"));
            if (blueInvoice == null) {
                continue;
            }
            DynamicObjectCollection items = blueInvoice.getDynamicObjectCollection("items");
            DynamicObjectCollection redItems = redBill.getDynamicObjectCollection("sim_original_bill_item");
            // Lines are paired by position, and the loop stops at the shorter list. Red lines hold
            // negative values, so a red line with amount -100.00 sets the blue line's remaining
            // amount to 100.00.
            for (int i = 0; i < items.size() && i < redItems.size(); i++) {
                items.get(i).set("itemremainredamount", redItems.get(i).getBigDecimal("amount").negate());
                items.get(i).set("itemremainredtax", redItems.get(i).getBigDecimal("tax").negate());
            }
            releaseOccupy(blueInvoice);
        }
    }

    private static DynamicObject loadInvoice(String invoiceCode, String invoiceNo) {
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                InvoiceQueryUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
    }

    private static void releaseOccupy(DynamicObject invoice) {
        invoice.set("occupystatus", "0");
        ImcSaveServiceHelper.save(invoice);
        // Runs after the save, on the same object that was just saved.
        WideInvoiceSevice.dealOneWideInvoiceOccupyStatus(invoice);
    }
}
