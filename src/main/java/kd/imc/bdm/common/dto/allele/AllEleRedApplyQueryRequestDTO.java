/*
 * Pre-query for red-letter information on an original blue invoice. It sends the seller and buyer
 * tax numbers, which side is entering, and four fields that identify the original invoice, on top
 * of the path and account from AllEleRequestDTO. AllEleRedApplyQueryResponseDTO has the matching
 * reply fields.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 红字信息预查询请求（按原蓝票查询，应答带发票用途与入账状态）
 */
public class AllEleRedApplyQueryRequestDTO extends AllEleRequestDTO {

    private String salerTaxNo;

    private String buyerTaxNo;

    /** 录入方身份：1 销方，2 购方 */
    private String keyLabel;

    private String originalInvoiceCode;

    private String originalInvoiceNo;

    private String originalInvoiceType;

    private String originalInvoiceDate;

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * A string, so callers pass "1" or "2" rather than numbers. Nothing here rejects other values.
     */
    public String getKeyLabel() {
        return keyLabel;
    }

    public void setKeyLabel(String keyLabel) {
        this.keyLabel = keyLabel;
    }

    /**
     * Code, number, type and date together name the original invoice. All four are plain strings
     * with no format check.
     */
    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    /**
     * Free text whose date pattern is not checked by this class.
     */
    public String getOriginalInvoiceDate() {
        return originalInvoiceDate;
    }

    public void setOriginalInvoiceDate(String originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }
}
