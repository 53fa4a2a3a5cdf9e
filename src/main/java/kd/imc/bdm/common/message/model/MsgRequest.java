/*
 * A mutable request bean whose three fields are all null until set: a caller identifier, the
 * business message type and an untyped payload. SendMsg2Imac hands the whole object to the
 * platform call and reads msgType only for its failure log.
 */
package kd.imc.bdm.common.message.model;

/**
 * 发往消息服务（IMAC）的请求：identifytype 标识调用方，msgType 为要调用的业务，reqData 为业务数据
 */
public class MsgRequest {

    private String identifytype;

    private String msgType;

    private Object reqData;

    public String getIdentifytype() {
        return identifytype;
    }

    public void setIdentifytype(String identifytype) {
        this.identifytype = identifytype;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public Object getReqData() {
        return reqData;
    }

    public void setReqData(Object reqData) {
        this.reqData = reqData;
    }
}
