/*
 * URL-encodes query values as UTF-8 using form encoding, so a space becomes + rather than %20.
 */
package com.belbeno.razor.collector.protocol.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes values for use in request URLs.
 */
public final class EncodingUtil {
    private EncodingUtil() {
    }

    /**
     * URL-encodes a query value as UTF-8.
     */
    public static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
