/*
 * Encrypts and decrypts short strings with AES in ECB mode with PKCS5 padding, under the class's
 * fixed key. The result is stored as Base64 without line breaks. decrypt reverses encrypt exactly
 * and throws if the input is not valid Base64 or not a block made with this key.
 */
package com.mellador.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the identity kept in the preferences, stored as Base64.
 */
public class CryptoUtils {
    private static final byte[] KEY = "mellador.identit".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // Eight characters of plain text pad to one 16-byte block, which encodes as 24 Base64
        // characters.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
