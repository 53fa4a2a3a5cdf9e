/*
 * Produces the SHA-256 digest of a string's UTF-8 bytes as 64 lowercase hex characters. A null
 * text throws NullPointerException.
 */
package kd.imc.sim.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 */
public class MD5Util {

    /**
     * 文本（UTF-8）的 SHA-256 摘要，小写十六进制
     */
    public static String SHA256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, so byte -1 prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this wrap only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
