/*
 * Exercises the collector's crypto helpers: RSA encryption with an integrity check, password-based
 * wrapping of private keys, key serialization, AES text encryption keyed by a fingerprint, SSH key
 * reading with fingerprinting and signing, and the challenge HMAC. Two 3072-bit RSA key pairs are
 * made once for the whole class and shared; one pair decrypts and wraps, and the other supplies a
 * wrong private key.
 */
package com.belbeno.razor.collector.protocol.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CryptoTest {

    private static KeyPair keys;
    private static KeyPair otherKeys;

    @BeforeAll
    static void generateKeys() {
        // 3072 bits is accepted, while 1024 is refused with IllegalArgumentException at the end of
        // the first test.
        keys = RsaCryptoUtil.generateKeys(3072);
        otherKeys = RsaCryptoUtil.generateKeys(3072);
    }

    @Test
    void rsaEncryptThenDecryptWithMacCheck() {
        byte[] message = "the secret".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = RsaCryptoUtil.encrypt(message, keys.getPublic(), "agent-1");
        assertArrayEquals(message, RsaCryptoUtil.decrypt(encrypted, keys.getPrivate()));

        byte[] changed = encrypted.clone();
        // Flipping one bit near the end must make decrypt throw rather than return altered
        // plaintext.
        changed[changed.length - 40] ^= 1;
        assertThrows(RuntimeException.class, () -> RsaCryptoUtil.decrypt(changed, keys.getPrivate()));
        assertThrows(RuntimeException.class, () -> RsaCryptoUtil.decrypt(encrypted, otherKeys.getPrivate()));
        assertThrows(IllegalArgumentException.class, () -> RsaCryptoUtil.generateKeys(1024));
    }

    @Test
    void privateKeyWrapAndKeySerialization() {
        // The password must be long enough: a five-character one is refused with
        // IllegalArgumentException.
        PbeKeyWrapConfig config = RsaCryptoUtil.generatePbeKeyWrapConfig("a password that is long enough for the key wrap");
        byte[] wrapped = RsaCryptoUtil.wrap(keys.getPrivate(), config);
        assertEquals(keys.getPrivate(), RsaCryptoUtil.unwrap(wrapped, config));
        assertThrows(RuntimeException.class, () -> RsaCryptoUtil.unwrap(wrapped,
            RsaCryptoUtil.generatePbeKeyWrapConfig("another password, also long enough for the key wrap")));
        assertThrows(IllegalArgumentException.class, () -> RsaCryptoUtil.generatePbeKeyWrapConfig("short"));

        // Keys are compared with equals after serialization, so the key material must come back
        // unchanged.
        assertEquals(keys.getPublic(), RsaCryptoUtil.deserializePublic(RsaCryptoUtil.serialize(keys.getPublic())));
        PrivateKey privateKey = RsaCryptoUtil.deserializePrivate(RsaCryptoUtil.serialize(keys.getPrivate()));
        assertEquals(keys.getPrivate(), privateKey);
    }

    @Test
    void fingerprintKeyedAes() throws Exception {
        String encrypted = CryptoUtil.encrypt("fingerprint-1", "secret text", 256);
        assertEquals("secret text", CryptoUtil.decrypt("fingerprint-1", encrypted, 256));
        // A wrong fingerprint may throw or may yield other text; the lambda turns the second
        // outcome into a throw too, so the test fails only if the original text comes back.
        assertThrows(Exception.class, () -> {
            String decrypted = CryptoUtil.decrypt("fingerprint-2", encrypted, 256);
            if (!"secret text".equals(decrypted)) {
                throw new IllegalStateException("wrong fingerprint gave other text");
            }
        });
    }

    @Test
    void sshFingerprintAndSignature() throws Exception {
        // The key and its expected MD5 fingerprint are test resources; trimming removes the
        // trailing newline of the fingerprint file.
        String pem = new String(CryptoTest.class.getResourceAsStream("/ssh-test-key.pem").readAllBytes(), StandardCharsets.UTF_8);
        String expected = new String(CryptoTest.class.getResourceAsStream("/ssh-test-key.md5").readAllBytes(), StandardCharsets.UTF_8).trim();
        KeyPair pair = SSHUtil.readPemEncodedKeyPair(pem);
        // the same as `ssh-keygen -l -E md5` gives for the key
        assertEquals(expected, SSHUtil.getFingerprint(pair));

        byte[] data = "sign me".getBytes(StandardCharsets.UTF_8);
        // The signature is parsed in SSH wire format: a 4-byte big-endian length with the
        // algorithm name, then a second length with the raw RSA signature, which SHA1withRSA
        // verifies against the public key.
        ByteBuffer signature = ByteBuffer.wrap(SSHUtil.sign(pair, data));
        byte[] name = new byte[signature.getInt()];
        signature.get(name);
        assertEquals("ssh-rsa", new String(name, StandardCharsets.US_ASCII));
        byte[] raw = new byte[signature.getInt()];
        signature.get(raw);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(raw));
        // Text that is not PEM must raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SSHUtil.readPemEncodedKeyPair("not a key"));
    }

    @Test
    void challengeResponseIsAnHmacOfTheChallenge() throws Exception {
        // printf c1 | openssl dgst -sha256 -hmac fp -binary | base64
        assertEquals("sGvdp0YbYH6PqPOlcynXyH+u0DZUeAnlj+VHVJv04QU=", ChallengeUtil.compute("c1", "fp"));
    }
}
