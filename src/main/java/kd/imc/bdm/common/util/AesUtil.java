/*
 * Encrypts and decrypts business-system data with AES in ECB mode and PKCS5 padding, with Base64
 * text on the cipher side. getData takes the key from the system record and dispatches to encrypt
 * or decrypt, and both build a fresh Cipher through cipher.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * 业务系统数据 AES 加解密：密钥取业务系统的 aes_pwds，密文为 Base64
 */
public class AesUtil {

    /**
     * @param businessSys 业务系统（invsm_app_access_config）
     * @param mode        0 加密，1 解密
     * @param data        数据
     */
    public static String getData(DynamicObject businessSys, int mode, String data) throws GeneralSecurityException {
        String key = businessSys.getString("aes_pwds");
        // Any mode other than 0 decrypts, so for example 2 also decrypts.
        return mode == 0 ? encrypt(data, key) : decrypt(data, key);
    }

    public static String encrypt(String data, String key) throws GeneralSecurityException {
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String data, String key) throws GeneralSecurityException {
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key);
        // Trimming lets ciphertext with surrounding spaces or line breaks decode; the Base64
        // inside the text must still be unbroken.
        return new String(cipher.doFinal(Base64.getDecoder().decode(data.trim())), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
