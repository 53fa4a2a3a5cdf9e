/*
 * A plain bean for two string fields, certificate type and number, with no validation or defaults.
 */
package kd.imc.bdm.common.dto;

/**
 * 新格式推送报文的农产品收购信息。
 */
public class AgriculGoodsInfoVo {

    /** 证件类型 */
    private String cardType;

    /** 证件号码 */
    private String cardNo;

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
