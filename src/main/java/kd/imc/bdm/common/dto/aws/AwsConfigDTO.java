/*
 * Groups a tax number with its client id and encryption key as three plain string fields with
 * pass-through accessors.
 */
package kd.imc.bdm.common.dto.aws;

/**
 * 税号在开票平台（发票云）的接入配置
 */
public class AwsConfigDTO {

    private String taxNo;

    private String clientId;

    /**
     * Kept as plain text in memory, and nothing here encodes or masks it.
     */
    private String encryptKey;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }
}
