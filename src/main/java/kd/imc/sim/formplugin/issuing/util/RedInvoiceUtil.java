/*
 * Builds the red (negative) invoice for a given blue invoice, or returns the red one that already
 * exists. The static method first queries sim_vatinvoice for a non-cancelled invoice whose
 * original code and number point at the blue invoice. Only when none is found does it create one:
 * it copies the blue invoice, negates header and line amounts, blanks fields that belong to the
 * blue invoice, and links the copy back to it. The new object is returned unsaved, so persisting
 * it is up to the caller.
 */
package kd.imc.sim.formplugin.issuing.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 蓝票转红票
 */
public class RedInvoiceUtil {

    /** 表头里随红票取负的金额字段 */
    private static final String[] NEGATE_HEAD = {"invoiceamount", "totaltax", "totalamount"};

    /** 明细里随红票取负的字段 */
    private static final String[] NEGATE_ITEM = {"amount", "tax", "taxamount", "num"};

    /** 不带到红票上的蓝票字段 */
    private static final String[] CLEAR_HEAD = {"invoicecode", "invoiceno", "issuetime", "orderno", "billno",
            "batchbelong", "fileurl", "pushstatus", "infocode", "invaliddate", "invalider", "abolishreason",
            "failreason", "remainredamount", "remainredtax", "redreason"};

    /**
     * Line-level balance fields cleared on every copied item, so the red lines start with no
     * remaining-to-red values.
     */
    private static final String[] CLEAR_ITEM = {"itemremainredamount", "itemremainrednum", "itemremainredtax"};

    /**
     * 蓝票对应的红票：已有未作废的红票（原蓝票代码、号码指向此蓝票）时返回它；否则由蓝票生成一张待开的全额红票
     * （金额、税额、数量取负，明细记原行号 originseq，备注按红字模板）。红票未保存，没有订单号和单据编号。
     */
    public static DynamicObject blueInvoiceConvertToRed(DynamicObject blueInvoice) {
        // Code and number must both match and cancelled reds are excluded, so once a red invoice
        // is cancelled a fresh one is built again.
        QFilter filter = new QFilter("originalinvoiceno", "=", blueInvoice.getString("invoiceno"))
                .and("originalinvoicecode", "=", blueInvoice.getString("invoicecode"))
                .and("invoicestatus", "!=", InvoiceStatus.CANCEL);
        DynamicObject existing = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", filter.toArray());
        if (existing != null) {
            return existing;
        }
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(blueInvoice, red, false, true, false);
        for (String field : NEGATE_HEAD) {
            red.set(field, blueInvoice.getBigDecimal(field).negate());
        }
        for (String field : CLEAR_HEAD) {
            red.set(field, null);
        }
        for (DynamicObject item : red.getDynamicObjectCollection("items")) {
            item.set("originseq", RedConfirmBillHelper.blueItemIndex(red.getDynamicObjectCollection("items"), item));
            for (String field : NEGATE_ITEM) {
                BigDecimal value = item.getBigDecimal(field);
                // An amount of 100.00 becomes -100.00, while a num of 0 keeps its original object
                // rather than a negated zero.
                item.set(field, value.signum() == 0 && "num".equals(field) ? item.get(field) : value.negate());
            }
            for (String field : CLEAR_ITEM) {
                item.set(field, null);
            }
        }
        // CLEAR_HEAD has already nulled invoicecode, invoiceno and issuetime on the copy, so the
        // original-invoice values are read from blueInvoice, not from red.
        red.set("originalinvoicecode", blueInvoice.getString("invoicecode"));
        red.set("originalinvoiceno", blueInvoice.getString("invoiceno"));
        red.set("originalinvoicetype", blueInvoice.getString("invoicetype"));
        red.set("originalissuetime", blueInvoice.getDate("issuetime"));
        red.set("invoicestatus", "");
        red.set("issuestatus", IssueStatusEnum.none.getCode());
        red.set("createtime", new Date());
        // Runs last so the remark template sees the negated amounts and the original-invoice
        // fields already set on red.
        red.set("remark", RemarkTemplateHelper.generateRemark(red));
        return red;
    }
}
