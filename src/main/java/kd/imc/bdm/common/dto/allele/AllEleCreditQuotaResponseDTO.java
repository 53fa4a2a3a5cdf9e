/*
 * Holds the credit quota of the fully digital invoice service as two BigDecimal amounts. The used
 * part is not stored but follows from the two: 1000 total with 250 available means 750 used.
 */
package kd.imc.bdm.common.dto.allele;

import java.math.BigDecimal;

/**
 * 数电授信额度：总额度与剩余可用额度
 */
public class AllEleCreditQuotaResponseDTO {

    private BigDecimal totalVolume;

    private BigDecimal availableVolume;

    public BigDecimal getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(BigDecimal totalVolume) {
        this.totalVolume = totalVolume;
    }

    public BigDecimal getAvailableVolume() {
        return availableVolume;
    }

    public void setAvailableVolume(BigDecimal availableVolume) {
        this.availableVolume = availableVolume;
    }
}
