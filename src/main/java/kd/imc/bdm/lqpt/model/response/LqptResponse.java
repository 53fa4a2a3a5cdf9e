/*
 * Wraps a platform reply as an error code, a description and untyped data. LqptService fills it
 * in, with data already parsed into the response class named by the request, and success() checks
 * the code.
 */
package kd.imc.bdm.lqpt.model.response;

/**
 * 乐企平台接口应答：errcode 为 0000 时成功，data 为该接口的应答对象
 */
public class LqptResponse {

    private String errcode;

    private String description;

    /**
     * Declared as Object, so callers cast data to the response class of the request they sent,
     * such as QueryVehicleCertificateInfoResponse.
     */
    private Object data;

    public LqptResponse() {
    }

    public LqptResponse(String errcode, String description, Object data) {
        this.errcode = errcode;
        this.description = description;
        this.data = data;
    }

    /**
     * The match is exact: null, "000" or " 0000" all count as failure.
     */
    public boolean success() {
        return "0000".equals(errcode);
    }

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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
