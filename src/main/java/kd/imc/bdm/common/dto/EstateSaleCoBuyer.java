/*
 * Describes one co-buyer of an estate sale by name, ID type and ID number. The three Strings are
 * stored and returned unchanged, and nothing here checks that the ID number matches the ID type.
 */
package kd.imc.bdm.common.dto;

/**
 * 不动产销售的共同购买方。
 */
public class EstateSaleCoBuyer {

    /** 共同购买方名称 */
    private String coBuyerName;

    /** 证件类型 */
    private String idCardType;

    /** 证件号码 */
    private String idCardNumber;

    public String getCoBuyerName() {
        return coBuyerName;
    }

    public void setCoBuyerName(String coBuyerName) {
        this.coBuyerName = coBuyerName;
    }

    public String getIdCardType() {
        return idCardType;
    }

    public void setIdCardType(String idCardType) {
        this.idCardType = idCardType;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }

    public void setIdCardNumber(String idCardNumber) {
        this.idCardNumber = idCardNumber;
    }
}
