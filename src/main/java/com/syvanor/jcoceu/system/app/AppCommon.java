/*
 * Password-based authenticated encryption. generateKeyFromPassword runs PBKDF2 once for 48 bytes
 * and splits them into an AES key and an HMAC key. encrypt draws a fresh random IV, encrypts with
 * AES-CBC and MACs the IV followed by the ciphertext. decryptString recomputes that MAC, compares
 * it in constant time, and decrypts only on a match. Both sides must derive their keys from the
 * same password and salt, and CipherTextIvMac carries the IV, tag and ciphertext together.
 */
package com.syvanor.jcoceu.system.app;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 비밀번호 기반 암호화: AES-CBC로 숨기고 IV와 암호문에 HMAC-SHA256을 붙여 변조를 막는다.
 * 두 키는 비밀번호와 salt에서 PBKDF2로 만든다.
 */
public class AppCommon {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private static final String MAC_ALGORITHM = "HmacSHA256";
    private static final int ITERATIONS = 10000;
    /**
     * 16 AES bytes plus 32 MAC bytes: a single 48-byte derivation feeds both keys.
     */
    private static final int AES_KEY_BYTES = 16;
    private static final int MAC_KEY_BYTES = 32;
    private static final int IV_BYTES = 16;

    public static class SecretKeys {
        final SecretKey confidentialityKey;
        final SecretKey integrityKey;

        SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }
    }

    public static class CipherTextIvMac {
        final byte[] cipherText;
        final byte[] iv;
        final byte[] mac;

        CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        /** 출력 가능한 형태: base64(iv):base64(mac):base64(암호문) */
        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(mac, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    public static SecretKeys generateKeyFromPassword(String password, String salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                ITERATIONS, (AES_KEY_BYTES + MAC_KEY_BYTES) * 8);
        byte[] keyBytes = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();

        // Bytes 0 to 15 become the AES-128 key and bytes 16 to 47 the HMAC key, so the two keys
        // share no bytes.
        return new SecretKeys(new SecretKeySpec(keyBytes, 0, AES_KEY_BYTES, "AES"),
                new SecretKeySpec(keyBytes, AES_KEY_BYTES, MAC_KEY_BYTES, MAC_ALGORITHM));
    }

    public static CipherTextIvMac encrypt(String plaintext, SecretKeys secretKeys)
            throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] iv = new byte[IV_BYTES];
        // A new IV on each call means the same plaintext encrypted twice gives different
        // ciphertexts and tags.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plaintext.getBytes("UTF-8"));

        // Encrypt-then-MAC: the tag covers the IV and the ciphertext, never the plaintext.
        return new CipherTextIvMac(cipherText, iv, mac(iv, cipherText, secretKeys.integrityKey));
    }

    public static String decryptString(CipherTextIvMac civ, SecretKeys secretKeys)
            throws GeneralSecurityException, UnsupportedEncodingException {
        // The tag is checked before any decryption. MessageDigest.isEqual does not stop at the
        // first differing byte, and a changed IV, ciphertext or tag throws here.
        if (!MessageDigest.isEqual(mac(civ.iv, civ.cipherText, secretKeys.integrityKey), civ.mac)) {
            throw new GeneralSecurityException("MAC mismatch: the cipher text was changed");
        }

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKeys.confidentialityKey, new IvParameterSpec(civ.iv));
        return new String(cipher.doFinal(civ.cipherText), "UTF-8");
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKey integrityKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(MAC_ALGORITHM);
        mac.init(integrityKey);
        mac.update(iv);
        // update(iv) followed by doFinal(cipherText) hashes iv then cipherText; encrypt and
        // decrypt share this method, so their tags match only for unchanged input.
        return mac.doFinal(cipherText);
    }
}
