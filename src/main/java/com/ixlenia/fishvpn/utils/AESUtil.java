/*
 * Encrypts and decrypts strings with AES-GCM under one fixed 128-bit key made from a 16-byte UTF-8
 * string. encrypt draws a fresh 12-byte IV on every call and prefixes it to the ciphertext.
 * decrypt reads that same layout back: the first 12 bytes as the IV, and the rest as ciphertext
 * followed by its 16-byte tag.
 */
package com.ixlenia.fishvpn.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for the API traffic: Base64 of a random 12-byte IV followed by the ciphertext.
 */
public final class AESUtil {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final SecretKeySpec KEY =
            new SecretKeySpec("q7Kb8Mw1Az2Kz2Vc".getBytes(StandardCharsets.UTF_8), "AES");
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
            byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // copyOf extends the IV with zeros to the full size, and the ciphertext then fills
            // from offset 12. For example, a 5-byte plaintext gives 5 + 16 tag = 21 bytes, 33 in
            // total, which is 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + enc.length);
            System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked, so callers of encrypt handle no checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String cipherText) {
        try {
            byte[] data = Base64.getDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
