/*
 * Envelope of an open-API call: which interface is called, by which business system, with a
 * request id, an environment, an optional version, and the payload in data. It is Serializable and
 * every field is a String, so the object holds only text and does no checking or conversion.
 */
package kd.imc.sim.common.vo.openapi;

import java.io.Serializable;

/**
 * 开放接口请求参数
 */
public class RequestVo implements Serializable {

    private String interfaceCode;

    private String businessSystemCode;

    private String requestId;

    private String env;

    /**
     * The business payload is kept as one unparsed string. This class never decodes it or checks
     * its shape against interfaceCode.
     */
    private String data;

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** 接口版本（如开票申请单推送的扫码链接返回格式，2 为新版） */
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
