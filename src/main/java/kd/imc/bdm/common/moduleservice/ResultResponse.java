/*
 * A mutable result holder for module services: a code string, a message and an Object payload, all
 * null until set. The class defines no success code and no payload type, so whoever reads
 * resultData has to cast it.
 */
package kd.imc.bdm.common.moduleservice;

/**
 * 模块服务的处理结果
 */
public class ResultResponse {

    private String resultCode;

    private String resultMsg;

    private Object resultData;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public Object getResultData() {
        return resultData;
    }

    public void setResultData(Object resultData) {
        this.resultData = resultData;
    }
}
