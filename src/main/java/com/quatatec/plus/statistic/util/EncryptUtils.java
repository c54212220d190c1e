/*
 * Encrypts a string for upload with AES in GCM mode under KEY. It returns the random IV followed
 * by the ciphertext and its tag, all Base64-encoded as bytes.
 */
package com.quatatec.plus.statistic.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 上报数据加密：AES/GCM，随机12字节IV在密文前，整体Base64
 */
public final class EncryptUtils {

    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    public static final int IV_LENGTH = 12;
    public static final SecretKeySpec KEY = new SecretKeySpec("xnPlusStatistic1".getBytes(StandardCharsets.UTF_8), "AES");

    public static byte[] encrypt(String data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // Each call gets a new random IV, since GCM must never use the same IV twice with one key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // 128 is the tag length in bits, so doFinal appends a 16-byte tag to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // Example: a 5-byte string gives 5 + 16 = 21 bytes from doFinal, so all is 12 + 21 = 33
        // bytes, and Base64 turns that into 44 characters.
        byte[] all = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        return Base64.getEncoder().encode(all);
    }
}
