/*
 * Validates semicolon-separated phone and email lists used for invoice delivery. The boolean
 * checks report only the format, while the check methods turn a failure into MsgException with the
 * matching API error code. Blank input passes the check methods silently.
 */
package kd.imc.bdm.common.helper;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.RegexUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 交付手机号、邮箱的校验：多个之间用英文分号分隔
 */
public class InvoiceValidHelper {

    /**
     * Exactly eleven digits starting with 1, and nothing else.
     */
    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

    /** 最多的手机号个数 */
    private static final int MAX_MOBILE = 3;

    /** 最多的邮箱个数 */
    private static final int MAX_EMAIL = 10;

    /** 每个（分号分隔的）手机号都是 11 位手机号 */
    public static boolean isMobile(String phones) {
        // Blank input is not a valid phone here, though checkMultiMobile skips blank input before
        // it calls this.
        if (StringUtils.isBlank(phones)) {
            return false;
        }
        // Each part is trimmed, so spaces after a semicolon pass. split drops trailing empty
        // parts, so a trailing semicolon is accepted.
        for (String phone : phones.split(";")) {
            if (!MOBILE.matcher(phone.trim()).matches()) {
                return false;
            }
        }
        return true;
    }

    /** 多个手机号：个数不超过 3、格式正确；不通过时抛出 MsgException */
    public static void checkMultiMobile(String phones) {
        if (StringUtils.isBlank(phones)) {
            return;
        }
        // Four numbers give a split length of 4, which is above the limit of 3, so the method
        // throws even when each number is well formed.
        if (phones.split(";").length > MAX_MOBILE || !isMobile(phones)) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_PHONE.getCode(), String.format(ResManager.loadKDString(
                    "手机号“%1$s”格式不正确或超过%2$s个。", "InvoiceValidHelper_0", "imc-bdm-common"), phones, MAX_MOBILE));
        }
    }

    /** 多个邮箱：个数不超过 10、格式正确；不通过时抛出 MsgException */
    public static void checkMultiEmail(String emails) {
        if (StringUtils.isBlank(emails)) {
            return;
        }
        if (!isMultiEmail(emails)) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), String.format(ResManager.loadKDString(
                    "邮箱“%1$s”格式不正确或超过%2$s个。", "InvoiceValidHelper_1", "imc-bdm-common"), emails, MAX_EMAIL));
        }
    }

    /** 多个邮箱（英文分号分隔）个数不超过 10 且每个格式正确 */
    public static boolean isMultiEmail(String emails) {
        String[] list = emails.split(";");
        // Eleven addresses fail on the count alone; after that the loop can only keep the result
        // false.
        boolean valid = list.length <= MAX_EMAIL;
        for (String email : list) {
            valid = valid && RegexUtil.isEmail(email.trim());
        }
        return valid;
    }
}
