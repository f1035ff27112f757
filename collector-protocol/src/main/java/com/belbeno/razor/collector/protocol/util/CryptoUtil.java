/*
 * Encrypts and decrypts strings with AES in CBC mode, under a key derived from a password string
 * by PBKDF2 with HMAC-SHA1. Each encryption draws a new random 256-byte salt, derives the key from
 * the password and that salt, and emits Base64 of the salt followed by the ciphertext. Decryption
 * reverses this: it splits off the first 256 bytes as the salt and derives the same key. Both
 * directions use the fixed IV_BYTES, so the password, key length and layout must match between
 * encrypt and decrypt.
 */
package com.belbeno.razor.collector.protocol.util;

import com.google.common.io.BaseEncoding;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    private static final BaseEncoding BASE64 = BaseEncoding.base64();

    private static final int ITERATION_COUNT = 65536;
    private static final int SALT_LENGTH = 256;

    private static SecureRandom secureRandom;

    /**
     * The generator is created lazily on first use and then shared. The method is synchronized so
     * that concurrent first calls create only one instance.
     */
    private static synchronized SecureRandom getSecureRandom() {
        if (secureRandom == null) {
            try {
                 secureRandom = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e) {
                // An unavailable SHA1PRNG becomes an unchecked RuntimeException here, even though
                // constructSalt still declares NoSuchAlgorithmException.
                throw new RuntimeException("No such algorithm for SecureRandom.getInstance(String)", e);
            }
        }
        return secureRandom;
    }

    public static final byte[] IV_BYTES =
            new byte[]{0x1F, 0x22, 0x13, 0x28, 0x51, 0x4F, 0x3A, 0x3B, 0x12, 0x1E, 0x26, 0x4B, 0x19, 0x2B, 0x2C, 0x39};

    public static byte[] constructSalt()
            throws NoSuchAlgorithmException {

        // Every encrypted string therefore starts with these 256 salt bytes, placed before the
        // ciphertext.
        byte[] bytes = new byte[SALT_LENGTH];
        SecureRandom rand = getSecureRandom();
        rand.nextBytes(bytes);

        return bytes;
    }

    public static byte[] concatSalt(byte[] salt, byte[] cipherText) {
        // The output is the salt followed by the cipher text; a 256-byte salt and 32 bytes of
        // cipher text give a 288-byte array.
        byte[] concatText = new byte[salt.length + cipherText.length];

        System.arraycopy(salt, 0, concatText, 0, salt.length);
        System.arraycopy(cipherText, 0, concatText, salt.length, cipherText.length);

        return concatText;
    }

    public static String encrypt(String agentFingerprint, String plainText, int keyLength)
            throws Exception {

        byte[] salt = constructSalt();
        // keyLength is in bits, as PBEKeySpec takes it, and the derived bytes become the AES key,
        // so it must be an AES size such as 128 or 256.
        SecretKey secret = deriveSecret(agentFingerprint, salt, keyLength);

        Cipher cipher = getCipher();
        cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV_BYTES));
        // The plaintext is encoded as UTF-8, and PKCS5 padding rounds the ciphertext up to whole
        // 16-byte blocks, so 10 bytes of text give 16 bytes.
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        byte[] saltPlusText = concatSalt(salt, cipherText);

        return BASE64.encode(saltPlusText);

    }

    public static byte[][] splitSaltArray(byte[] saltedDecodedCipherText) {

        // Input shorter than 256 bytes makes the first arraycopy throw an
        // IndexOutOfBoundsException.
        int cipherTextLength = saltedDecodedCipherText.length - SALT_LENGTH;
        int maxArrayLength = Math.max(SALT_LENGTH, cipherTextLength);

        // Both rows get the longer of the two lengths, so the shorter part is zero-padded. For
        // example, 288 input bytes give two 256-byte rows, with the 32 cipher bytes at the start
        // of the second.
        byte[][] splitArray = new byte[2][maxArrayLength];

        System.arraycopy(saltedDecodedCipherText, 0, splitArray[0], 0, SALT_LENGTH);
        System.arraycopy(saltedDecodedCipherText, SALT_LENGTH, splitArray[1], 0, cipherTextLength);

        return splitArray;
    }

    public static String decrypt(String agentFingerprint, String saltedEncodedCipherText, int keyLength)
            throws Exception {

        byte[] saltedDecodedCipherText = BASE64.decode(saltedEncodedCipherText);
        byte[][] splitArray = splitSaltArray(saltedDecodedCipherText);

        // Because the split rows may be padded, the exact salt and cipher-text lengths are
        // recomputed from the decoded length and copied out before use.
        byte[] cipherText = new byte[saltedDecodedCipherText.length - SALT_LENGTH];
        byte[] salt = new byte[SALT_LENGTH];
        System.arraycopy(splitArray[1], 0, cipherText, 0, cipherText.length);
        System.arraycopy(splitArray[0], 0, salt, 0, salt.length);

        SecretKey secret = deriveSecret(agentFingerprint, salt, keyLength);

        Cipher cipher = getCipher();
        cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV_BYTES));
        // A different password, key length or salt yields a different key, so doFinal either
        // throws or returns bytes other than the original text.
        return new String(cipher.doFinal(cipherText), "UTF-8");
    }

    private static SecretKeySpec deriveSecret(String password, byte[] salt, int keyLength)
            throws NoSuchAlgorithmException, InvalidKeySpecException {

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // PBKDF2 runs 65536 iterations over the password and salt to produce keyLength bits.
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, keyLength);
        SecretKey key = factory.generateSecret(spec);
        return new SecretKeySpec(key.getEncoded(), "AES");

    }

    private static Cipher getCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException {

        return Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    private CryptoUtil() {
        // utility
    }

}
