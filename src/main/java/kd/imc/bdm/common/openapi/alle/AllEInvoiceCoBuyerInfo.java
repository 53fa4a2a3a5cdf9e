/*
 * Holds one co-buyer of a property sale as three strings with plain accessors.
 */
package kd.imc.bdm.common.openapi.alle;

/**
 * 不动产销售的共同购买方
 */
public class AllEInvoiceCoBuyerInfo {

    /** 共同购买方名称 */
    private String coBuyer;

    /** 证件类型 */
    private String cardType;

    /** 证件号码 */
    private String cardNo;

    public String getCoBuyer() {
        return coBuyer;
    }

    public void setCoBuyer(String coBuyer) {
        this.coBuyer = coBuyer;
    }

    /**
     * Card type and number are stored independently, with no check that they agree.
     */
    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
}
