/*
 * Carries the result of uploading a fully digital red confirmation bill: its number, uuid and
 * confirmation status, all held as plain strings with no checks.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电红字确认单上传结果
 */
public class AllEleRedConfirmBillUploadResponseDTO {

    /** 红字确认单编号 */
    private String redConfirmNo;

    /** 红字确认单 uuid */
    private String redConfirmUuid;

    /** 确认状态 */
    private String confirmStatus;

    public String getRedConfirmNo() {
        return redConfirmNo;
    }

    public void setRedConfirmNo(String redConfirmNo) {
        this.redConfirmNo = redConfirmNo;
    }

    public String getRedConfirmUuid() {
        return redConfirmUuid;
    }

    public void setRedConfirmUuid(String redConfirmUuid) {
        this.redConfirmUuid = redConfirmUuid;
    }

    public String getConfirmStatus() {
        return confirmStatus;
    }

    /**
     * If the value is a tax-bureau status code, RedConfirmStatusEnum can classify it.
     */
    public void setConfirmStatus(String confirmStatus) {
        this.confirmStatus = confirmStatus;
    }
}
