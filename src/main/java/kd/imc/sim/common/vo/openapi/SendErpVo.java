/*
 * Message bean returned to the business system with a message type, text, seller taxpayer id and
 * bill number. createMsg builds a filled instance in one call, and the setters allow later
 * changes.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * 回传给业务系统（ERP）的消息：消息类型、内容、销方税号与单据编号
 */
public class SendErpVo {

    private String msgType;

    private String message;

    private String taxNo;

    private String billNo;

    /**
     * Fills all four fields through the setters in one step. None of the arguments is checked, so
     * any of them may be null in the result.
     */
    public static SendErpVo createMsg(String msgType, String message, String taxNo, String billNo) {
        SendErpVo vo = new SendErpVo();
        vo.setMsgType(msgType);
        vo.setMessage(message);
        vo.setTaxNo(taxNo);
        vo.setBillNo(billNo);
        return vo;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
