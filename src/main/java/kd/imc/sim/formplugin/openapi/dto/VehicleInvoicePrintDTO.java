/*
 * Carries the invoice code and number that identify a vehicle invoice to print, held with plain
 * accessors and checked by neither.
 */
package kd.imc.sim.formplugin.openapi.dto;

/**
 * 机动车发票打印页请求：发票号码必填，发票代码可空
 */
public class VehicleInvoicePrintDTO {

    private String invoiceCode;

    private String invoiceNo;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }
}
