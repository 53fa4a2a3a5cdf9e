package kd.imc.bdm.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 发票查询条件
 */
public class InvoiceQueryUtil {

    /**
     * 按发票代码、号码查询发票的条件；代码为空（数电票）时只按号码
     */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }
}
