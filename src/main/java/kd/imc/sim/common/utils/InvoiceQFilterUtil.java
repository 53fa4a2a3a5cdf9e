package kd.imc.sim.common.utils;

import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询条件
 */
public class InvoiceQFilterUtil {

    /** 按发票代码、号码（数电票无代码时只按号码）查发票 */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }
}
