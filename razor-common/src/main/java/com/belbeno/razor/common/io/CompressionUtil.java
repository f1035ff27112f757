/*
 * Compresses and decompresses whole byte arrays in memory with gzip, wrapping any IOException as
 * IllegalArgumentException so callers need no checked handling.
 */
package com.belbeno.razor.common.io;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class CompressionUtil {

    private CompressionUtil() {
    }

    public static byte[] gzip(byte[] bytes) {
        try (ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
            // The inner try closes the GZIPOutputStream before toByteArray runs, which writes the
            // remaining compressed data and the trailer; reading bout inside the inner try would
            // give truncated output.
            try (OutputStream out = new GZIPOutputStream(bout)) {
                out.write(bytes);
            }
            return bout.toByteArray();
        } catch (IOException ex) {
            throw new IllegalArgumentException("unable to compress bytes", ex);
        }
    }

    public static byte[] gunzip(byte[] bytes) {
        try (InputStream bin = new ByteArrayInputStream(bytes)) {
            // Input that is not gzip data fails here or during reading and surfaces as
            // IllegalArgumentException.
            try (InputStream in = new GZIPInputStream(bin)) {
                return ByteStreams.toByteArray(in);
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("unable to decompress bytes", ex);
        }
    }
}
