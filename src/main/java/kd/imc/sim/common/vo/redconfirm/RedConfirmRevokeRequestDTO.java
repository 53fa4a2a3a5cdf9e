/*
 * Request bean for revoking a red confirmation form, or for recording a confirm or reject decision
 * on it. The form is identified by number, together with the taxpayer id and the account.
 */
package kd.imc.sim.common.vo.redconfirm;

/**
 * 红字确认单撤销、确认（拒绝）请求
 */
public class RedConfirmRevokeRequestDTO {

    private String number;
    /**
     * qrlx and enteridentity are passed through as raw strings. Their allowed values are not
     * checked here.
     */
    private String qrlx;
    private String enteridentity;
    private String taxNo;
    private String account;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getQrlx() {
        return qrlx;
    }

    public void setQrlx(String qrlx) {
        this.qrlx = qrlx;
    }

    public String getEnteridentity() {
        return enteridentity;
    }

    public void setEnteridentity(String enteridentity) {
        this.enteridentity = enteridentity;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
