/*
 * Answers a server challenge with a keyed hash: the fingerprint's UTF-8 bytes form the HMAC-SHA256
 * key, the challenge's UTF-8 bytes form the message, and the 32-byte result is returned as
 * standard Base64 with padding.
 */
package com.belbeno.razor.collector.protocol.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes the response to a server challenge.
 *
 */
public final class ChallengeUtil {
    private static final String ALGORITHM = "HmacSHA256";

    private ChallengeUtil() {
    }

    /**
     * @return the Base64 HMAC-SHA256 of the challenge, keyed by the fingerprint
     */
    public static String compute(String challenge, String fingerprint) throws NoSuchAlgorithmException, InvalidKeyException {
        // Mac.getInstance returns a new object on every call, so concurrent callers share no
        // state.
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(fingerprint.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        return Base64.getEncoder().encodeToString(mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8)));
    }
}
