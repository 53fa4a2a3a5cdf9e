/*
 * Delivers an invoice to the buyer by email and SMS through the platform's msg/email and msg/sms
 * operations. Each recipient is one call to AllEleServiceHelper.callPlatform. collect records
 * every target's outcome on a MultiSendResponseDTO whose flag reflects all calls so far.
 * getPushStatus then merges the phone and email flags into one push status and writes them into a
 * detail object.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.dto.MultiSendResponseDTO;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 电子发票交付：经消息服务发邮件（带版式文件）和短信（带下载地址）。消息服务为开票平台的 msg/email、msg/sms 操作。
 */
public class SendMsgEmailService {

    public static final String EMAIL_OPERATION = "msg/email";

    public static final String SMS_OPERATION = "msg/sms";

    /**
     * 逐个邮箱（英文分号分隔）发送发票邮件；subject 为空时用默认主题。全部成功 flag 为 1，否则为 0；没有邮箱时抛出 MsgException。
     */
    public static MultiSendResponseDTO sendMultiEmail(DynamicObject invoice, String subject, String emails) {
        MultiSendResponseDTO response = new MultiSendResponseDTO();
        // Checked before any send: blank emails throw. A list made only of separators, such as ";
        // ;", is not blank, sends nothing and leaves the flag unset.
        if (StringUtils.isBlank(emails)) {
            throw new MsgException(ResManager.loadKDString("收票邮箱为空。", "SendMsgEmailService_0", "imc-bdm-common"));
        }
        String title = StringUtils.isBlank(subject) ? String.format(ResManager.loadKDString("您收到一张%s开具的电子发票",
                "SendMsgEmailService_1", "imc-bdm-common"), invoice.getString("salername")) : subject;
        for (String email : emails.split(";")) {
            if (StringUtils.isBlank(email)) {
                continue;
            }
            JSONObject request = new JSONObject(true);
            request.put("to", email.trim());
            request.put("subject", title);
            request.put("content", content(invoice));
            // The attachment is the invoice's fileurl, named as a .pdf by getFileName.
            request.put("attachment", invoice.getString("fileurl"));
            request.put("fileName", getFileName(invoice, ".pdf"));
            collect(response, email.trim(), AllEleServiceHelper.callPlatform(EMAIL_OPERATION, request));
        }
        return response;
    }

    /**
     * 逐个手机号（英文分号分隔）发送发票短信。全部成功 flag 为 1，否则为 0；没有手机号时不发送，flag 为空。
     */
    public static MultiSendResponseDTO sendMultiPhone(DynamicObject invoice, String phones) {
        MultiSendResponseDTO response = new MultiSendResponseDTO();
        if (StringUtils.isBlank(phones)) {
            return response;
        }
        for (String phone : phones.split(";")) {
            if (StringUtils.isBlank(phone)) {
                continue;
            }
            JSONObject request = new JSONObject(true);
            request.put("phone", phone.trim());
            // A null fileurl becomes "", which leaves a trailing space after the content.
            request.put("content", content(invoice) + " " + StringUtils.defaultString(invoice.getString("fileurl")));
            collect(response, phone.trim(), AllEleServiceHelper.callPlatform(SMS_OPERATION, request));
        }
        return response;
    }

    /** 发一封发票邮件：给了邮箱发到该邮箱，否则发到发票的收票邮箱 */
    public static MsgResponse emailOneDefaultOrBySelf(DynamicObject invoice, String email) {
        // A blank email falls back to buyeremail. If that is blank too, sendMultiEmail throws
        // MsgException.
        String to = StringUtils.isBlank(email) ? invoice.getString("buyeremail") : email;
        MultiSendResponseDTO result = sendMultiEmail(invoice, "", to);
        // Flag "1" maps to "0000"; any other flag, including an unset one, maps to "0001".
        String code = "1".equals(result.getFlag()) ? "0000" : "0001";
        return new MsgResponse(code, result.getMessage(), JSON.toJSONString(result));
    }

    /**
     * 交付状态：短信、邮件各自的结果都成功为成功，都失败为失败，有成有败为部分成功；明细写入 detail
     */
    public static String getPushStatus(MultiSendResponseDTO phoneResponse, MultiSendResponseDTO emailResponse,
                                       JSONObject detail) {
        detail.put("phone", phoneResponse.getFlag());
        detail.put("email", emailResponse.getFlag());
        // The flags are joined into one string. Example: phone "1" and email "0" give "10", which
        // contains both digits, so the result is part; "11" gives success and "00" gives failed.
        // The result is none only when both flags are empty.
        String flags = phoneResponse.getFlag() + emailResponse.getFlag();
        if (flags.isEmpty()) {
            return PushStatusEnum.none.getCode();
        }
        if (!flags.contains("0")) {
            return PushStatusEnum.success.getCode();
        }
        if (!flags.contains("1")) {
            return PushStatusEnum.failed.getCode();
        }
        return PushStatusEnum.part.getCode();
    }

    /** 发票文件名：购方名称_发票号码_价税合计 + 扩展名 */
    public static String getFileName(DynamicObject invoice, String suffix) {
        BigDecimal amount = invoice.getBigDecimal("totalamount");
        // Null buyer name or number become empty strings, and the amount is rounded to 2 places.
        // Example: "X", "123", 1130.5 gives "X_123_1130.50.pdf".
        return String.format("%s_%s_%s%s", StringUtils.defaultString(invoice.getString("buyername")),
                StringUtils.defaultString(invoice.getString("invoiceno")),
                amount == null ? "" : amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(), suffix);
    }

    private static String content(DynamicObject invoice) {
        return String.format(ResManager.loadKDString("%1$s为您开具了电子发票，发票号码：%2$s，价税合计：%3$s。",
                        "SendMsgEmailService_3", "imc-bdm-common"), invoice.getString("salername"),
                invoice.getString("invoiceno"), invoice.getBigDecimal("totalamount").toPlainString());
    }

    private static void collect(MultiSendResponseDTO response, String target, JSONObject answer) {
        if (AllEleServiceHelper.isSuccess(answer)) {
            response.getSuccessList().add(target);
        } else {
            response.getFailList().add(target);
            response.setMessage(answer.getString("message"));
        }
        // The flag is recomputed after each target, so one failure keeps it at "0". message holds
        // the message of the latest failure.
        response.setFlag(response.getFailList().isEmpty() ? "1" : "0");
    }
}
