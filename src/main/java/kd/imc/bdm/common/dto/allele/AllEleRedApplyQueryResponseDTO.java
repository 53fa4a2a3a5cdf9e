/*
 * Answer to the red-letter pre-query. It gives the original invoice's VAT use, excise use and
 * crediting status as three status strings.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 红字信息预查询应答：发票用途（增值税、消费税）与入账状态
 */
public class AllEleRedApplyQueryResponseDTO {

    /** 增值税用途状态 */
    private String valueAddedTaxUses;

    /** 消费税用途状态 */
    private String exciseTaxPurposes;

    /** 入账状态 */
    private String creditingStatus;

    /**
     * The status values are kept as the service returns them. This class does not map them to
     * meanings.
     */
    public String getValueAddedTaxUses() {
        return valueAddedTaxUses;
    }

    public void setValueAddedTaxUses(String valueAddedTaxUses) {
        this.valueAddedTaxUses = valueAddedTaxUses;
    }

    public String getExciseTaxPurposes() {
        return exciseTaxPurposes;
    }

    public void setExciseTaxPurposes(String exciseTaxPurposes) {
        this.exciseTaxPurposes = exciseTaxPurposes;
    }

    public String getCreditingStatus() {
        return creditingStatus;
    }

    public void setCreditingStatus(String creditingStatus) {
        this.creditingStatus = creditingStatus;
    }
}
