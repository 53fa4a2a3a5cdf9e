/*
 * Resends invoice notices by email, by SMS or both for a batch of invoices named in an open-API
 * request. processStatic validates the request with requestParamDataCheck. For each entry of
 * "params" it loads the sim_vatinvoice with that code and number, screens it with invoiceCheck and
 * calls doResend with the request-level resendtype. Each invoice's outcome message is collected
 * under a "code_number" key and attached to the ApiResult that validation produced. The overall
 * code therefore stays the success code even when single invoices fail. doResend writes the push
 * status and the contacts it used back onto the invoice and saves it.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.MultiSendResponseDTO;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.moduleservice.ResultResponse;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.sim.common.constant.EmailAndMsgErrorType;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 邮件短信重发
 */
public class EmailAndMsgResendServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(EmailAndMsgResendServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        return processStatic(requestVo);
    }

    public static ApiResult processStatic(RequestVo requestVo) {
        // A null request fails with the generic ERROR code before any parsing.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空",
                    "EmailAndMsgResendServiceImpl_0", "imc-sim-webapi"));
        }
        JSONObject params = JSONObject.parseObject(requestVo.getData());
        ApiResult result = requestParamDataCheck(params);
        // The validation result is reused as the final response, keeping its success code and
        // message.
        if (!result.getErrorCode().equals(EmailAndMsgErrorType.SUCCESS.getCode())) {
            return result;
        }
        try {
            JSONArray invoiceArray = JSONArray.parseArray(JSONUtils.toString(params.get("params")));
            Object resendtype = params.get("resendtype");
            JSONObject errJSON = new JSONObject();
            // Invoices are handled one by one; a repeated code and number pair is resent again,
            // and its later message replaces the earlier one under the same key.
            for (Object json : invoiceArray) {
                JSONObject invoice = JSONObject.parseObject(json.toString());
                QFilter qFilter = new QFilter("invoicecode", "=", invoice.getString("invoicecode")).and("invoiceno", "=", invoice.getString("invoiceno"));
                // The full property list is loaded because this same object goes to the send
                // services and is then saved back whole.
                DynamicObject invoiceDy = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), qFilter.toArray());
                if (null != invoiceDy) {
                    ResultResponse checkResp = invoiceCheck(invoiceDy);
                    if (checkResp.getResultCode().equals(EmailAndMsgErrorType.SUCCESS.getCode())) {
                        String errMsg = doResend(invoiceDy, resendtype, invoice);
                        errJSON.put(invoice.getString("invoicecode") + "_" + invoice.getString("invoiceno"), errMsg);
                    } else {
                        errJSON.put(invoice.getString("invoicecode") + "_" + invoice.getString("invoiceno"), checkResp.getResultData());
                    }
                } else {
                    errJSON.put(invoice.getString("invoicecode") + "_" + invoice.getString("invoiceno"), EmailAndMsgErrorType.NOTFINDIMCINOVICE.getName());
                }
            }
            result.setData(errJSON);
            return result;

        } catch (Exception e) {
            LOGGER.error("数据转换失败：", e);
            // Any exception ends the whole batch and replaces the collected messages with the
            // error text. Invoices handled before it may already have been resent and saved.
            result.setErrorCode(EmailAndMsgErrorType.DEFEAT.getCode());
            result.setData(String.format(ResManager.loadKDString("数据转换失败:%s", "EmailAndMsgResendServiceImpl_1", "imc-sim-webapi"), e));
            return result;
        }
    }

    public static String doResend(DynamicObject invoice, Object resendtype, JSONObject json) {
        String result = "";
        // 未传重发类型时按 "null" 处理，默认只重发邮件
        String str = String.valueOf(resendtype);
        String pushStatus = "";
        // A non-empty email or phone in the request entry overrides the buyer contact stored on
        // the invoice.
        String email = StringUtils.isEmpty(json.getString("email")) ? invoice.getString("buyeremail") : json.getString("email");
        String phone = StringUtils.isEmpty(json.getString("phone")) ? invoice.getString("buyerphone") : json.getString("phone");
        // Addresses are separated by ";" and at most three are allowed, so "a@x;b@x;c@x;d@x" gives
        // four and is rejected. Empty entries such as the middle of "a@x;;b@x" still count toward
        // the limit but skip the format check below.
        String[] emails = email.split(";");

        if (emails.length > 3) {
            return EmailAndMsgErrorType.EMAILNUMOUT.getName();
        }
        // A phone is validated whenever present, even for an email-only resend, so a bad stored
        // phone also blocks email.
        if (!StringUtils.isEmpty(phone)) {
            if (!StringUtils.isPhoneNumberValid(phone)) {
                return EmailAndMsgErrorType.PHONENUMOUT.getName();
            }
        }
        for (String s : emails) {
            if (!StringUtils.isEmpty(s)) {
                if (!StringUtils.isEmail(s)) {
                    return EmailAndMsgErrorType.EMAILSTYLEERROR.getName();
                }
            }
        }
        // Empty DTOs stand in for the channel that is not sent, so both flags can still be read
        // afterwards.
        MultiSendResponseDTO emailResponse = new MultiSendResponseDTO();
        MultiSendResponseDTO phoneResponse = new MultiSendResponseDTO();

        try {
            switch (str) {
                case "null":
                case "":
                case "0":
                    //只重发邮件
                    emailResponse = SendMsgEmailService.sendMultiEmail(invoice, "", email);
                    break;
                case "1":
                    //只重发短信
                    phoneResponse = SendMsgEmailService.sendMultiPhone(invoice, phone);
                    break;
                case "2":
                    //都重发
                    emailResponse = SendMsgEmailService.sendMultiEmail(invoice, "", email);
                    phoneResponse = SendMsgEmailService.sendMultiPhone(invoice, phone);
                    break;
                // Unknown types send nothing; requestParamDataCheck only lets "0", "1", "2" or a
                // blank value through.
                default:
                    break;
            }
            // The phone flag comes first and the email flag second; the joined string is looked up
            // in EmailAndMsgErrorType to get the message.
            String flag = phoneResponse.getFlag() + emailResponse.getFlag();
            result = EmailAndMsgErrorType.getName(flag);
            pushStatus = SendMsgEmailService.getPushStatus(phoneResponse, emailResponse, new JSONObject());
        } catch (MsgException e) {
            LOGGER.error("sendMsg_接口推送短信邮件失败", e);
            pushStatus = PushStatusEnum.failed.getCode();
            // The finally block still runs after this return, so the failed status is saved.
            return EmailAndMsgErrorType.DEFEAT.getName();
        } finally {
            // Runs on every path out of the try, so the contacts actually used replace the stored
            // buyer contacts. If an exception other than MsgException escapes, pushStatus is still
            // empty when it is saved.
            invoice.set("pushstatus", pushStatus);
            invoice.set("buyerphone", phone);
            invoice.set("buyeremail", email);
            SaveServiceHelper.save(new DynamicObject[]{invoice});
        }
        return result;
    }


    public static ResultResponse invoiceCheck(DynamicObject invoice) {
        // Starts as a failure and becomes success only after all three checks pass, in order:
        // electronic invoice type, invoice status "0", and a non-blank fileurl. The failure reason
        // goes into resultData.
        ResultResponse result = new ResultResponse();
        result.setResultCode(EmailAndMsgErrorType.DEFEAT.getCode());
        result.setResultMsg(EmailAndMsgErrorType.DEFEAT.getName());
        if (!InvoiceUtils.isEtcInvoice(invoice.getString("invoicetype"))) {
            result.setResultData(EmailAndMsgErrorType.UNELCINVOICE.getName());
            return result;
        }
        String invoiceStatus = invoice.getString("invoicestatus");
        if (!"0".equals(invoiceStatus)) {
            result.setResultData(EmailAndMsgErrorType.UNNORINVOICE.getName());
            return result;
        }
        invoice.getString("buyertype");
        if (StringUtils.isBlank(invoice.getString("fileurl"))) {
            result.setResultData(EmailAndMsgErrorType.NOURLINOVICE.getName());
            return result;
        }
        result.setResultCode(EmailAndMsgErrorType.SUCCESS.getCode());
        return result;
    }

    public static ApiResult requestParamDataCheck(JSONObject params) {
        // Starts as ERRORREQUESTPARAMS, and the reason for any rejection is placed in data. The
        // result switches to SUCCESS only at the end.
        ApiResult result = new ApiResult();
        result.setErrorCode(EmailAndMsgErrorType.ERRORREQUESTPARAMS.getCode());
        result.setMessage(EmailAndMsgErrorType.ERRORREQUESTPARAMS.getName());
        if (null == params) {
            result.setData(ResManager.loadKDString("请求参数不能为空", "EmailAndMsgResendServiceImpl_2", "imc-sim-webapi"));
            return result;
        }
        Object resendtype = params.get("resendtype");
        if (StringUtils.isNotBlank(resendtype)) {
            String str = resendtype.toString();
            // The value must be a single character from "012": "2" passes, while "01" fails on
            // length and "3" fails on content. A numeric JSON 2 passes as well, because toString
            // gives "2".
            if (str.length() != 1 || !"012".contains(str)) {
                result.setData(ResManager.loadKDString("请求参数“resendtype”类型不正确：0只重发邮件；1只重发短信；2都重发；空默认只重发邮件。",
                        "EmailAndMsgResendServiceImpl_3", "imc-sim-webapi"));
                return result;
            }
        }
        Object requestdata = params.get("params");
        if (null == requestdata) {
            result.setData(ResManager.loadKDString("请求参数“params”不能为空。",
                    "EmailAndMsgResendServiceImpl_4", "imc-sim-webapi"));
            return result;
        } else {
            try {
                // "params" must parse as a non-empty JSON array. A value that cannot be parsed is
                // rejected with the exception text.
                JSONArray jArray = JSONArray.parseArray(JSONUtils.toString(params.get("params")));
                if (jArray.size() == 0) {
                    result.setData(ResManager.loadKDString("请求参数“params”不能为空。",
                            "EmailAndMsgResendServiceImpl_4", "imc-sim-webapi"));
                    return result;
                }
            } catch (Exception e) {
                result.setData(String.format(ResManager.loadKDString("请求参数“params”不正确：%s",
                        "EmailAndMsgResendServiceImpl_5", "imc-sim-webapi"), e));
                return result;
            }
        }
        result.setErrorCode(EmailAndMsgErrorType.SUCCESS.getCode());
        result.setMessage(EmailAndMsgErrorType.SUCCESS.getName());
        return result;
    }

}
