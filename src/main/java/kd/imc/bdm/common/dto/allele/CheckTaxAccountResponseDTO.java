/*
 * Result of a tax bureau account lookup. errcode and description report the outcome, and data
 * lists the accounts found.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.ArrayList;
import java.util.List;

/**
 * 电子税局账号查询结果
 */
public class CheckTaxAccountResponseDTO {

    private String errcode;

    private String description;

    /**
     * Starts as an empty list, so a result with no accounts can be iterated without a null check
     * unless setData passes null.
     */
    private List<AllEleTaxAccountDto> data = new ArrayList<>();

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<AllEleTaxAccountDto> getData() {
        return data;
    }

    public void setData(List<AllEleTaxAccountDto> data) {
        this.data = data;
    }
}
