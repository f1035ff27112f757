/*
 * Wraps a stream and, on first use, peeks at its leading bytes to choose a decompressor from a
 * fixed list, or passes the bytes through unchanged when none matches. Detection waits until
 * ensureInitialized, which read, available, close, getScheme and getFilename all call first, so
 * the constructor reads nothing. The peeked bytes are pushed back before the chosen decompressor
 * or the caller sees them. Static helpers expose the supported schemes and the header size that a
 * caller's pushback stream needs.
 */
package com.belbeno.razor.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * An input stream that auto-detects compressed input.  Currently ZIP and
 * GZIP formatted compressed streams are recognized.
 */
public class CompressedInputStream extends InputStream {

    /**
     * Order matters: the first compressor whose signature matches the header wins.
     */
    private static final Compressor[] COMPRESSORS = {
        new GZipCompressor(),
        new ZipCompressor(),
    };
    /**
     * Largest signature length among COMPRESSORS; it sizes both the peek buffer and the pushback
     * capacity, so every signature can be read and then unread.
     */
    private static final int BUFFER_SIZE;
    private final PushbackInputStream raw;
    private final boolean strict;
    /**
     * Null until detection; afterwards it is either raw itself or the decompressing stream over
     * raw, and a non-null value marks detection as done.
     */
    private InputStream decompressed;
    private String filename;
    private Compressor compressor;

    static {
        int size;
        int largest = -1;
        for (Compressor compressor : COMPRESSORS) {
            size = compressor.getHeaderSize();
            largest = (size > largest) ? size : largest;
        }
        BUFFER_SIZE = largest;
    }

    public CompressedInputStream(InputStream stream) {
        this(stream, false);
    }

    public CompressedInputStream(InputStream stream, boolean strict) {
        if (stream == null) {
            throw new IllegalArgumentException("input stream must not be null");
        }
        raw = new PushbackInputStream(stream, BUFFER_SIZE);
        filename = null;
        compressor = null;
        decompressed = null;
        this.strict = strict;
    }

    private void ensureInitialized() throws IOException {
        if (decompressed != null) {
            return;
        }

        // If detection or the decompressor's setup throws, decompressed stays null and the next
        // call runs detection again.
        compressor = getCompressor(raw);
        if (compressor == null) {
            decompressed = raw;
        } else {
            Compressor.Data data =
                compressor.getInputStreamData(raw, strict);
            decompressed = data.getInputStream();
            filename = data.getFilename();
        }
    }

    private static Compressor getCompressor(PushbackInputStream raw)
            throws IOException {
        // fill buffer with header
        byte[] header = new byte[BUFFER_SIZE];
        // Only the bytes actually read are pushed back and checked; isValid rejects a header
        // shorter than a signature.
        int read = raw.read(header);
        // End of stream gives -1 here, and the empty input is then passed through as plain data.
        if (read < 1) {
            // no data
            return null;
        }
        // reset stream
        raw.unread(header, 0, read);

        for (Compressor def : COMPRESSORS) {
            if (def.isValid(header, 0, read)) {
                return def;
            }
        }
        return null;
    }

    public String getScheme() throws IOException {
        ensureInitialized();

        if (compressor == null) {
            return null;
        }
        return compressor.getScheme();
    }

    public static int getLargestHeader() {
        return BUFFER_SIZE;
    }

    /**
     * Peeks and unreads on the caller's stream, leaving its position unchanged; the stream needs a
     * pushback capacity of at least getLargestHeader() bytes, or unread throws IOException.
     */
    public static String getScheme(PushbackInputStream stream)
            throws IOException {
        Compressor compressor = getCompressor(stream);

        if (compressor == null) {
            return null;
        }
        return compressor.getScheme();
    }

    public String getFilename() throws IOException {
        return getFilename(null);
    }

    /**
     * When the decompressor supplied no name, this strips a recognised extension from archiveName,
     * so report.gz gives report. The fallback ignores which scheme was detected, and an
     * unrecognised name gives null.
     */
    public String getFilename(String archiveName) throws IOException {
        ensureInitialized();

        if ((filename == null) && (archiveName != null)) {
            for (Compressor compressor : COMPRESSORS) {
                if (compressor.isValidArchiveName(archiveName)) {
                    return compressor.getFilename(archiveName);
                }
            }
            return null;
        }
        return filename;
    }

    public static Set<String> getSchemes() {
        Set<String> schemes = new HashSet<String>();
        for (Compressor compressor : COMPRESSORS) {
            schemes.add(compressor.getScheme());
        }
        return schemes;
    }

    public void close() throws IOException {
        try {
            ensureInitialized();
        } catch (IOException | RuntimeException e) {
            // a stream that fails detection is still released, and a later close closes it again
            decompressed = raw;
            raw.close();
            throw e;
        }
        decompressed.close();
    }

    public int available() throws IOException {
        ensureInitialized();
        return decompressed.available();
    }

    public int read(byte[] buffer, int off, int len) throws IOException {
        ensureInitialized();
        return decompressed.read(buffer, off, len);
    }

    public int read() throws IOException {
        ensureInitialized();
        return decompressed.read();
    }
}
