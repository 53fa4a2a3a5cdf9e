/*
 * Holds the request for one red confirmation bill's item lines, identified by the bill's uuid and
 * the seller tax number, along with a request path string. It is a plain bean with no checks.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 数电红字确认单明细下载请求
 */
public class AllEleRedConfirmItemDownLoadRequestDTO {

    private String request_path;
    /**
     * This field has the same name and type as the uuid field on
     * AllEleRedConfirmDownLoadResponseDTO.
     */
    private String govRedConfirmBillUuid;
    private String salerTaxNo;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }
}
