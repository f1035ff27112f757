/*
 * The gzip format: it detects input by its three-byte signature, maps the gz extension, and wraps
 * streams in the JDK GZIP classes.
 */
package com.belbeno.razor.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class GZipCompressor extends Compressor {

    private static final String SCHEME = "gzip";
    private static final byte[] MAGIC_BYTES = {31, -117, 8};
    private static final String[] EXTENSIONS = new String[] {
        "gz",
    };

    public GZipCompressor() {
        super(SCHEME, MAGIC_BYTES, EXTENSIONS);
    }

    @Override
    public Compressor.Data getInputStreamData(
        InputStream underlying, boolean strict) throws IOException {
        // Returns no file name, so CompressedInputStream.getFilename falls back to the archive
        // name. GZIPInputStream reads the header when it is constructed, so malformed input fails
        // here.
        return new Compressor.Data(null, new GZIPInputStream(underlying));
    }

    @Override
    public OutputStream getOutputStream(OutputStream underlying)
            throws IOException {
        return new GZIPOutputStream(underlying);
    }
}
