/*
 * Two strings with no defaults. taxNo selects the company, and isXKData, read as a string, picks
 * the local account table or the tax bureau.
 */
package kd.imc.bdm.common.dto;

/**
 * 电子税局账号查询请求：税号，isXKData 为 "1" 时读本地账号表，否则问电子税局
 */
public class TaxAccountCheckVo {

    private String taxNo;

    private String isXKData;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getIsXKData() {
        return isXKData;
    }

    public void setIsXKData(String isXKData) {
        this.isXKData = isXKData;
    }
}
