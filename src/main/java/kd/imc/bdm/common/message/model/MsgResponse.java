/*
 * A mutable reply bean holding an error code, an error message and the reply data as text. The
 * no-argument constructor leaves all three null for setter-based filling, while the three-argument
 * one sets them at once, as SendMsg2Imac does on failure.
 */
package kd.imc.bdm.common.message.model;

/**
 * 开票平台、消息服务的应答：errorCode 为 ErrorType.SUCCESS 的编码时成功
 */
public class MsgResponse {

    private String errorCode;

    private String errorMsg;

    /**
     * Null in the failure reply that SendMsg2Imac builds.
     */
    private String respData;

    public MsgResponse() {
    }

    public MsgResponse(String errorCode, String errorMsg, String respData) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.respData = respData;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRespData() {
        return respData;
    }

    public void setRespData(String respData) {
        this.respData = respData;
    }
}
