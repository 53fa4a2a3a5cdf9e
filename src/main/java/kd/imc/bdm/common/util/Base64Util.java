/*
 * Converts text to and from Base64 through a named charset.
 */
package kd.imc.bdm.common.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Base64 编解码
 */
public class Base64Util {

    public static String encode(String text, String charset) throws UnsupportedEncodingException {
        return Base64.getEncoder().encodeToString(text.getBytes(charset));
    }

    public static String decodeToString(String text, String charset) throws UnsupportedEncodingException {
        // Surrounding whitespace is trimmed before decoding. An unknown charset name throws
        // UnsupportedEncodingException.
        return new String(Base64.getDecoder().decode(text.trim()), charset);
    }
}
