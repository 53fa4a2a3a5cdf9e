/*
 * Maps resend result codes to localized messages, and also reads a string of per-channel result
 * flags into the same messages.
 */
package kd.imc.sim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 邮件短信重发的结果类型
 */
public enum EmailAndMsgErrorType {

    /**
     * Codes are four-digit strings, used both as lookup keys and inside the resource key of each
     * name.
     */
    SUCCESS("0000", "发送成功"),
    DEFEAT("0001", "发送失败"),
    ERRORREQUESTPARAMS("0002", "请求参数错误"),
    NOTFINDIMCINOVICE("0003", "未找到发票"),
    UNELCINVOICE("0004", "非电子发票，不能重发"),
    UNNORINVOICE("0005", "发票状态不是正常，不能重发"),
    NOURLINOVICE("0006", "发票没有版式文件，不能重发"),
    EMAILNUMOUT("0007", "邮箱最多3个"),
    PHONENUMOUT("0008", "手机号格式不正确"),
    EMAILSTYLEERROR("0009", "邮箱格式不正确"),
    PHONE_SUCCESS_EMAIL_DEFEAT("0010", "短信发送成功，邮件发送失败"),
    PHONE_DEFEAT_EMAIL_SUCCESS("0011", "短信发送失败，邮件发送成功");

    private final String code;

    private final String name;

    EmailAndMsgErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The Chinese name is the fallback text, and the resource key is built from the code, e.g.
        // EmailAndMsgErrorType_0003.
        return ResManager.loadKDString(name, "EmailAndMsgErrorType_" + code, "imc-sim-common");
    }

    /**
     * 结果描述：参数为结果编码时取该类型的名称；否则为各发送结果标志的拼接（短信在前、邮件在后，1 成功、0 失败，
     * 未发送的为空），全成功为发送成功，全失败或都未发送为发送失败。
     */
    public static String getName(String codeOrFlag) {
        // Codes are tried before flags, so any input equal to a code, such as "0001", resolves to
        // that code's name.
        for (EmailAndMsgErrorType type : values()) {
            if (type.code.equals(codeOrFlag)) {
                return type.getName();
            }
        }
        // Exactly one success and one failure pick a mixed result: "10" means the SMS was sent and
        // the mail failed.
        if ("10".equals(codeOrFlag)) {
            return PHONE_SUCCESS_EMAIL_DEFEAT.getName();
        }
        if ("01".equals(codeOrFlag)) {
            return PHONE_DEFEAT_EMAIL_SUCCESS.getName();
        }
        // Any non-empty string made only of 1s is success. Unsent channels add nothing to the
        // flags, so a lone "1" also counts.
        if (codeOrFlag != null && !codeOrFlag.isEmpty() && codeOrFlag.replace("1", "").isEmpty()) {
            return SUCCESS.getName();
        }
        // Everything else falls to failure: null, empty, "0", "00", or strings with other
        // characters.
        return DEFEAT.getName();
    }
}
