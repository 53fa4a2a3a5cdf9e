/*
 * Cuts a URL-style path down to a bare service name, calls the platform with the request through
 * AllEleServiceHelper, and converts the reply into a MsgResponse. Only MsgException is caught and
 * turned into an exception-coded reply; any other exception reaches the caller.
 */
package kd.imc.bdm.common.message.send;


import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * 发送消息到消息服务（IMAC）：请求以 JSON POST 到开票平台地址下的服务名（路径的最后一段，不含参数），
 * 应答转换为 MsgResponse，respData 为应答数据的 JSON 文本
 */
public class SendMsg2Imac {

    private static final Log LOGGER = LogFactory.getLog(SendMsg2Imac.class);

    /**
     * @param request 消息请求
     * @param path    服务路径，如 /kapi/app/imasm/imacWebService?access_token=
     */
    public static MsgResponse send(MsgRequest request, String path) {
        // Example: "a/b/svc?x=1" is cut at '?' to "a/b/svc", then after the last '/' to "svc"; a
        // null path throws NullPointerException here.
        String service = path;
        int query = service.indexOf('?');
        if (query >= 0) {
            service = service.substring(0, query);
        }
        // With no '/' lastIndexOf gives -1, so the +1 keeps the whole string; a path ending in '/'
        // yields an empty name.
        service = service.substring(service.lastIndexOf('/') + 1);
        try {
            return AllEleServiceHelper.toMsgResponse(AllEleServiceHelper.callPlatform(service, request));
        } catch (MsgException e) {
            LOGGER.error("SendMsg2Imac " + request.getMsgType() + " 发送失败：" + e.getErrorMsg(), e);
            // The failure reply carries the exception's message and null respData, so callers tell
            // failure apart by the code instead of by catching.
            return new MsgResponse(ErrorType.EXCEPTION.getCode(), e.getErrorMsg(), null);
        }
    }
}
