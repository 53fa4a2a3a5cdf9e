/*
 * Computes the MD5 digest of a text as lowercase hexadecimal.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5 {

    /**
     * UTF-8 文本的 MD5，32 位小写十六进制
     */
    public static String md5Hex(String text) {
        try {
            // A null text throws NullPointerException from getBytes.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // b & 0xff makes each byte unsigned and %02x pads it to two digits, so byte -1
                // gives "ff" and 5 gives "05". The 16 bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
