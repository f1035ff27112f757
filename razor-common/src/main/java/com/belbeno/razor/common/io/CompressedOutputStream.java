/*
 * Compresses everything written through it with the compressor named by a scheme string, chosen at
 * construction and matched ignoring case, so GZIP selects the gzip compressor. The compressing
 * stream over the underlying one is created lazily by the first write, flush or close, and all
 * calls delegate to it.
 */
package com.belbeno.razor.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class CompressedOutputStream extends OutputStream {

    private static final Compressor[] COMPRESSORS = new Compressor[] {
        new GZipCompressor(),
        new ZipCompressor(),
    };

    private final OutputStream underlying;
    private final Compressor compressor;
    private OutputStream out;

    public CompressedOutputStream(OutputStream out, String scheme) {
        if (out == null) {
            throw new IllegalArgumentException("output stream must not be null");
        }

        Compressor compressor = null;
        for (Compressor comp : COMPRESSORS) {
            if (comp.getScheme().equalsIgnoreCase(scheme)) {
                compressor = comp;
                break;
            }
        }

        // A null or unknown scheme matches nothing and is rejected here, not at the first write.
        if (compressor == null) {
            throw new IllegalArgumentException("scheme '" + scheme + "' not supported");
        }

        this.compressor = compressor;
        this.underlying = out;
        this.out = null;
    }

    private void ensureInitialized() throws IOException {
        if (out == null) {
            out = compressor.getOutputStream(underlying);
            if (out == null) {
                throw new IOException("unable to initialize compressor");
            }
        }
    }

    public String getScheme() {
        return compressor.getScheme();
    }

    public static Set<String> getSchemes() {
        Set<String> schemes = new HashSet<String>();
        for (Compressor compressor : COMPRESSORS) {
            schemes.add(compressor.getScheme());
        }
        return schemes;
    }

    /**
     * Closing without any write still creates the compressing stream, so the underlying stream
     * receives whatever this format writes for empty input before it is closed.
     */
    public void close() throws IOException {
        ensureInitialized();
        out.close();
    }

    public void flush() throws IOException {
        ensureInitialized();
        out.flush();
    }

    public void write(byte[] buffer, int off, int len) throws IOException {
        ensureInitialized();
        out.write(buffer, off, len);
    }

    public void write(int val) throws IOException {
        ensureInitialized();
        out.write(val);
    }
}
