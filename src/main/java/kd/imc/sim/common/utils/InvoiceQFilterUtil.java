/*
 * Builds the invoice query filter for a code and number pair by delegating to
 * InvoiceUtils.getInvoiceFilter without changing either value.
 */
package kd.imc.sim.common.utils;

import kd.bos.orm.query.QFilter;

import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 发票查询条件
 */
public class InvoiceQFilterUtil {

    /** 按发票代码、号码（数电票无代码时只按号码）查发票 */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        return InvoiceUtils.getInvoiceFilter(invoiceCode, invoiceNo);
    }
}
