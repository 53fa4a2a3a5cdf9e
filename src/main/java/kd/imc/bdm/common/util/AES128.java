/*
 * Decrypts Base64 AES text with a string key, using ECB mode and PKCS5 padding.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128（ECB/PKCS5Padding，密文为 Base64）
 */
public class AES128 {

    /**
     * 以密钥（16 字节）解密 Base64 密文，返回 UTF-8 明文
     */
    public static String ECBDecrypt(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are used directly, so a key of other than 16, 24 or 32 bytes makes
        // init throw InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }
}
