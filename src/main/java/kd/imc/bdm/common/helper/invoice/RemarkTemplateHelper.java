/*
 * Builds the default remark for a red invoice. Special invoices use the red information sheet
 * template; all others use the template with the original invoice code and number.
 */
package kd.imc.bdm.common.helper.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.util.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 红字发票备注模板
 */
public class RemarkTemplateHelper {

    /**
     * 红票默认备注：专票为“开具红字增值税专用发票信息表编号…”，其余为“对应正数发票代码…号码…”
     */
    public static String generateRemark(DynamicObject invoice) {
        if (InvoiceUtils.isSpecialInvoice(invoice.getString("invoicetype"))) {
            return generateRedInfoRemark(invoice);
        }
        // Missing codes or numbers become empty text in the remark rather than "null".
        return String.format(ResManager.loadKDString("对应正数发票代码:%1$s号码:%2$s", "RemarkTemplateHelper_0",
                        "imc-bdm-common"), StringUtils.defaultString(invoice.getString("originalinvoicecode")),
                StringUtils.defaultString(invoice.getString("originalinvoiceno")));
    }

    /** 按红字信息表编号生成备注 */
    public static String generateRedInfoRemark(DynamicObject invoice) {
        // A null info code likewise gives the template text with nothing appended.
        return String.format(ResManager.loadKDString("开具红字增值税专用发票信息表编号%s", "RemarkTemplateHelper_1",
                "imc-bdm-common"), StringUtils.defaultString(invoice.getString("infocode")));
    }
}
