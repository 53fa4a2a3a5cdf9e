/*
 * Splits a combined text into a leading part and a trailing number using one of two end-anchored
 * patterns. Both public methods call the shared split. It returns two empty strings for blank
 * input, and the whole trimmed text with an empty second part when nothing matches.
 */
package kd.imc.bdm.common.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 拆分开票信息中合写的“地址 电话”与“开户行 账号”
 */
public class AddressSplitHelper {

    /** 末尾的电话：数字、连字符、括号，可带空格分隔 */
    private static final Pattern TEL = Pattern.compile("^(.*?)[\\s,，]*([0-9()（）\\-]{5,})$");

    /** 末尾的银行账号：数字（可带空格或连字符） */
    private static final Pattern ACCOUNT = Pattern.compile("^(.*?)[\\s,，]*([0-9][0-9\\- ]{5,}[0-9])$");

    /**
     * “地址 电话”拆为（地址，电话）；拆不出电话时电话为空
     */
    public static Pair<String, String> splitAddressAndTel(String addressAndTel) {
        return split(addressAndTel, TEL);
    }

    /**
     * “开户行 账号”拆为（开户行，账号）；拆不出账号时账号为空
     */
    public static Pair<String, String> splitBankAndName(String bankAndAccount) {
        return split(bankAndAccount, ACCOUNT);
    }

    /**
     * The lazy first group grows until the rest of the text matches. For "A Rd 7 0571-8888" it
     * stops at "A Rd 7", the space is taken as separator, and the tel is "0571-8888". With
     * ACCOUNT, "Bank X 1234 5678" gives "Bank X" and "1234 5678", keeping the inner space, since
     * an account needs at least seven characters that begin and end with a digit.
     */
    private static Pair<String, String> split(String text, Pattern pattern) {
        if (StringUtils.isBlank(text)) {
            return Pair.of("", "");
        }
        Matcher matcher = pattern.matcher(text.trim());
        if (matcher.matches()) {
            return Pair.of(matcher.group(1).trim(), matcher.group(2).trim());
        }
        return Pair.of(text.trim(), "");
    }
}
