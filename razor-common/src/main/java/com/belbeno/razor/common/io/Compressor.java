/*
 * Base for one compression format: a scheme name, a byte signature that identifies compressed
 * input, and file extensions used to derive plain file names from archive names. Subclasses supply
 * the compressing and decompressing streams, and the stream wrappers detect formats with isValid
 * and size their buffers from getHeaderSize. Data pairs a decompressing stream with the name the
 * format reports, which may be null.
 */
package com.belbeno.razor.common.io;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class Compressor {

    protected static final String DEFAULT_FILENAME = "data";
    private final byte[] magic;
    private final String scheme;
    private final String[] extensions;

    protected Compressor(String scheme, byte[] magic, String[] extensions) {
        this.scheme = scheme;
        // Both arrays are cloned, so callers cannot later change a format's signature or
        // extensions; getSignature likewise returns a copy.
        this.magic = magic.clone();
        this.extensions = extensions.clone();
        for (String ext : extensions) {
            if (ext == null) {
                throw new IllegalArgumentException("extensions must not be null");
            }
        }
    }

    public String getScheme() {
        return scheme;
    }

    public byte[] getSignature() {
        return magic.clone();
    }

    public boolean isValid(byte[] header) {
        return isValid(header, 0, header.length);
    }

    public boolean isValidArchiveName(String archiveName) {
        if (archiveName == null) {
            return false;
        }
        String extension = Util.getExtension(archiveName);
        for (String valid : extensions) {
            if (valid.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    public String getFilename(String archiveName) {
        if (archiveName == null) {
            return null;
        }

        if (!isValidArchiveName(archiveName)) {
            return null;
        }

        String ext = Util.getExtension(archiveName);
        // Drops the extension and its dot: for app.log.gz, when Util.getExtension yields gz, end =
        // 10 - 3 = 7, which gives app.log.
        int end = archiveName.length() - (ext.length() + 1);
        return archiveName.substring(0, end);
    }

    public boolean isValid(byte[] header, int offset, int length) {
        // offset and offset + length must lie within header or an IndexOutOfBoundsException is
        // thrown. A length shorter than the signature is simply no match, as with two bytes
        // against a three-byte signature.
        Preconditions.checkPositionIndexes(offset, offset + length, header.length);

        if (length < magic.length) {
            return false;
        }

        int end = (offset + Math.min(length, magic.length));
        for (int i = offset; i < end; ++i) {
            if (header[i] != magic[i - offset]) {
                return false;
            }
        }

        return true;
    }

    public int getHeaderSize() {
        return magic.length;
    }

    public abstract OutputStream getOutputStream(
            OutputStream underlying) throws IOException;

    public abstract Data getInputStreamData(
            InputStream underlying, boolean strict) throws IOException;

    public static class Data {

        private final String filename;
        private final InputStream decompressed;

        public Data(String filename, InputStream decompressed) {
            this.filename = filename;
            this.decompressed = decompressed;
        }

        public String getFilename() {
            return filename;
        }

        public InputStream getInputStream() {
            return decompressed;
        }
    }
}
