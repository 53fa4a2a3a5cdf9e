/*
 * Vehicle certificate lookup request. It adds the seller tax number, chassis number and invoice
 * type to the path and account from AllEleRequestDTO.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电机动车车辆（合格证）信息查询请求
 */
public class AllEleVehicleRequestDTO extends AllEleRequestDTO {

    /** 销方税号 */
    private String taxNo;

    /** 车辆识别代号/车架号码 */
    private String chassisNo;

    /** 发票种类；发往电子税局时为 12（纸质）或 83（电子） */
    private String invoiceType;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getChassisNo() {
        return chassisNo;
    }

    public void setChassisNo(String chassisNo) {
        this.chassisNo = chassisNo;
    }

    /**
     * The setter takes any string. Nothing here converts a value to 12 or 83, so that must already
     * be done when the request is built.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }
}
