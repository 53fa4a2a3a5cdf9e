/*
 * Measures, checks and cuts text by its GBK byte length, where ASCII characters take one byte and
 * Chinese characters take two.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * GBK 编码长度与合法性（税控设备按 GBK 字节计长）
 */
public class GBKUtils {

    private static final Charset GBK = Charset.forName("GBK");

    /** GBK 字节长度，空值为 0 */
    public static int getGBKLength(String text) {
        if (text == null) {
            return 0;
        }
        return text.getBytes(GBK).length;
    }

    /** 全部字符都可用 GBK 编码（空值视为合法） */
    public static boolean checkValidGbk(String text) {
        if (text == null) {
            return true;
        }
        // A new encoder is created on each call, because CharsetEncoder instances hold state and
        // are not thread-safe.
        CharsetEncoder encoder = GBK.newEncoder();
        return encoder.canEncode(text);
    }

    /** 截到不超过 maxLength 个 GBK 字节，不拆开汉字 */
    public static String cutGBKString(String text, int maxLength) {
        if (text == null || getGBKLength(text) <= maxLength) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int length = 0;
        for (int i = 0; i < text.length(); ) {
            // Walking by code point keeps surrogate pairs together. The loop stops at the first
            // character that would exceed the limit, so "发票A" cut to 3 bytes gives "发".
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            int chLength = getGBKLength(ch);
            if (length + chLength > maxLength) {
                break;
            }
            sb.append(ch);
            length += chLength;
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
