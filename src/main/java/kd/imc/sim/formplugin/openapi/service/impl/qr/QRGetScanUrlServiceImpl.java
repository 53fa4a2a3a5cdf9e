/*
 * Forwards a request for a scan-to-invoice link to the invoice service platform and returns the
 * platform's reply. processer parses the request data into a ScanUrlVo and rejects it when the
 * order number, seller tax number or order amount is empty. It then loads the
 * bdm_scaninvoice_setting record for the seller tax number and the business system code, also
 * matching the qrKey when one is given. That record's number becomes the qrKey and part of the md5
 * value in a one-element message sent through SendMsg2Imac. A success code returns the response
 * data; any other code becomes a failure result built by ScanGuidenceHelper.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.ScanGuidenceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.message.send.SendMsg2Imac;
import kd.imc.bdm.common.util.MD5;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.openapi.ScanUrlVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/*
* 透传给开票服务平台获取扫码开票链接
* */
public class QRGetScanUrlServiceImpl implements OpenApiService {
    private static final Log LOGGER = LogFactory.getLog(QRGetScanUrlServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request or blank data fails at once, before any parsing.
        if(null == requestVo || StringUtils.isBlank(requestVo.getData())){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空","QRSaveBuyerServiceImpl_0","imc-sim-webapi", new Object[0]));
        }
        ScanUrlVo requestDataVO = null;
        if(StringUtils.isNotEmpty(requestVo.getData())){
            requestDataVO = JSON.parseObject(requestVo.getData(),ScanUrlVo.class);
        }
        // Parsing can still produce null, and that case gets the same empty-data failure.
        if(requestDataVO == null){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空","QRSaveBuyerServiceImpl_0","imc-sim-webapi", new Object[0]));
        }
        LOGGER.info("QRGetScanUrl 入参 " + JSONObject.toJSONString(requestVo));
        if (StringUtils.isEmpty(requestDataVO.getBillNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("“订单编号”不能为空。","QRSaveBuyerServiceImpl_3","imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isEmpty(requestDataVO.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("销方税号不能为空","QRSaveBuyerServiceImpl_4","imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isEmpty(requestDataVO.getBillAmount())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("“订单金额”不能为空。","QRSaveBuyerServiceImpl_5","imc-sim-webapi", new Object[0]));
        }
        // Seller tax number and calling system code must both match. Without a qrKey the lookup
        // rests on those two conditions alone; with one, it is narrowed to that setting number.
        QFilter qFilter = new QFilter("eqinfotaxno","=",requestDataVO.getSellerTaxpayerId());
        qFilter.and("systemcode","=",requestVo.getBusinessSystemCode());
        if(StringUtils.isNotEmpty(requestDataVO.getQrKey())){
            qFilter.and("number","=",requestDataVO.getQrKey());
        }
        DynamicObject qrKeyDO = BusinessDataServiceHelper.loadSingle(
                "bdm_scaninvoice_setting",
                "number",
                qFilter.toArray());
        // A missing setting throws MsgException instead of returning a failure result, so the
        // caller receives an exception here, unlike the validation failures above.
        if(qrKeyDO == null){
            throw new MsgException(String.format(ResManager.loadKDString("税号“%s”还未配置“动态二维码设置”。","ImacScanService_0", "imc-sim-webapi", new Object[0]), requestDataVO.getSellerTaxpayerId()));
        }
        JSONObject requestJson = new JSONObject();
        requestJson.put("billNo", requestDataVO.getBillNo());
        requestJson.put("accountId", RequestContext.get().getAccountId());
        requestJson.put("tenantId", RequestContext.get().getTenantId());
        requestJson.put("systemCode", requestVo.getBusinessSystemCode());
        requestJson.put("billSource", "5");
        requestJson.put("version", "2");
        requestJson.put("qrKey", qrKeyDO.getString("number"));
        // md5 is the hex MD5 of the setting number followed directly by the order number; for
        // example, number Q1 and order B9 hash the string Q1B9.
        requestJson.put("md5", MD5.md5Hex(qrKeyDO.getString("number") + requestDataVO.getBillNo()));
        requestJson.put("billTotalAmount", requestDataVO.getBillAmount());
        // The platform is sent a list, which here holds exactly one request object.
        ArrayList<JSONObject> requestJsonArray = new ArrayList<>();
        requestJsonArray.add(requestJson);
        MsgRequest request = new MsgRequest();
        request.setIdentifytype("imacSciiFromImc");
        request.setMsgType("createWeChatUrl");

        request.setReqData(requestJsonArray);
        MsgResponse msgResponse = SendMsg2Imac.send(request, "/kapi/app/imasm/imacWebService".concat("?access_token="));
        // The error code is compared case-insensitively. On success the response data is parsed
        // and serialized again, so it has to be a JSON object.
        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            return ResponseVo.success(JSON.parseObject(msgResponse.getRespData()).toJSONString());
        }else{
            //处理开票引导异常场景
            return ScanGuidenceHelper.getFullErrorMsgResult(ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("获取扫码开票链接失败","QRSaveBuyerServiceImpl_6", "imc-sim-webapi", new Object[0])),false,requestDataVO.getSellerTaxpayerId(),qrKeyDO.getString("number"),0L);
        }
    }


}
