/*
 * Parameters for querying invoice stock on a device: tax number, device number, terminal number
 * and invoice type, all plain strings stored without checks.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * 设备库存查询参数
 */
public class InvoiceStockQueryVo {

    /**
     * Named taxNo here rather than sellerTaxpayerId as in FindEquipmentVo.
     */
    private String taxNo;

    private String deviceNo;

    private String terminalNo;

    private String invoiceType;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }
}
