package kd.imc.sim.common.helper.allele;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.file.fpy.model.pdf.fedi.FullDigitalEInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电发票版式文件
 */
public class AllEleInvoiceFileHelper {

    /**
     * 按发票生成版式文件的票面数据。备注栏：勾选显示的购方、销方地址电话与开户行账号依次在前（如“购方开户银行：…；”），
     * 发票备注在后。
     */
    public static FullDigitalEInvoice createFullDigitalEInvoice(DynamicObject invoice) {
        FullDigitalEInvoice eInvoice = new FullDigitalEInvoice();
        eInvoice.setInvoiceNo(invoice.getString("invoiceno"));
        eInvoice.setInvoiceTypeName(InvoiceType.getDescription(invoice.getString("invoicetype")));
        eInvoice.setBuyerName(invoice.getString("buyername"));
        eInvoice.setBuyerTaxNo(invoice.getString("buyertaxno"));
        eInvoice.setSellerName(invoice.getString("salername"));
        eInvoice.setSellerTaxNo(invoice.getString("salertaxno"));
        eInvoice.setTotalAmount(invoice.getBigDecimal("invoiceamount"));
        eInvoice.setTotalTax(invoice.getBigDecimal("totaltax"));
        eInvoice.setTotalAmountWithTax(invoice.getBigDecimal("totalamount"));
        eInvoice.setDrawer(invoice.getString("drawer"));
        StringBuilder remark = new StringBuilder();
        appendShown(remark, invoice, "showbuyeraddresstel", "购方地址电话：", invoice.getString("buyeraddr"));
        appendShown(remark, invoice, "showbuyerbank", "购方开户银行及账号：", invoice.getString("buyerbank"));
        appendShown(remark, invoice, "showsaleraddresstel", "销方地址电话：", invoice.getString("saleraddr"));
        appendShown(remark, invoice, "showsalerbank", "销方开户银行及账号：", invoice.getString("salerbank"));
        if (StringUtils.isNotBlank(invoice.getString("remark"))) {
            remark.append(invoice.getString("remark"));
        }
        eInvoice.setRemark(remark.toString());
        return eInvoice;
    }

    private static void appendShown(StringBuilder remark, DynamicObject invoice, String flag, String label, String value) {
        if (invoice.getBoolean(flag) && StringUtils.isNotBlank(value)) {
            remark.append(label).append(value).append("；");
        }
    }
}
