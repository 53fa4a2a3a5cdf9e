package kd.imc.sim.common.helper;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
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
     * 删除红字单据：原蓝票解除占用，明细的剩余可红冲金额、税额恢复为明细金额、税额
     */
    public static void redBillDelete(List<DynamicObject> redBills, List<Pair<String, String>> invalidInvoiceCodeNo) {
        for (DynamicObject redBill : redBills) {
            DynamicObject blueInvoice = loadInvoice(redBill.getString("blueinvoicecode"), redBill.getString("blueinvoiceno"));
            if (blueInvoice == null) {
                continue;
            }
            for (DynamicObject item : blueInvoice.getDynamicObjectCollection("items")) {
                item.set("itemremainredamount", item.getBigDecimal("amount"));
                item.set("itemremainredtax", item.getBigDecimal("tax"));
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
        WideInvoiceSevice.dealOneWideInvoiceOccupyStatus(invoice);
    }
}
