/*
 * Adapts ZIP archives holding a single file to the Compressor contract. Reading opens the archive
 * with Commons Compress, moves to its first entry and returns that entry's name with a stream of
 * its bytes. In strict mode an empty archive, a directory entry, or a second entry (checked when
 * the stream is closed) is reported as an IOException. Writing opens one deflated entry named
 * DEFAULT_FILENAME. It returns a wrapper whose close finishes that entry and then the archive.
 */
package com.belbeno.razor.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Wrapper around a ZIP reader and writer, allowing
 * sane use of this compression method.
 *
 */
class ZipCompressor extends Compressor {

    private static final int COMPRESSION_LEVEL_HIGHEST = 9;

    private static final String SCHEME = "zip";

    private static final byte[] MAGIC_BYTES = new byte[] {
            (byte)0x50, (byte)0x4B, (byte)0x03, (byte)0x04
    };

    private static final String[] EXTENSIONS = new String[] { "zip" };

    public ZipCompressor() {
        super(SCHEME, MAGIC_BYTES, EXTENSIONS);
    }

    @Override
    public Data getInputStreamData(InputStream stream, boolean strict) throws IOException {
        ZipArchiveInputStream zip = new ZipArchiveInputStream(stream);
        ArchiveEntry entry = zip.getNextEntry();
        String filename = null;
        // Non-strict input with no entries yields a null filename.
        if (entry != null) {
            if (strict && entry.isDirectory()) {
                // The archive is closed before throwing, since no wrapper will own it.
                zip.close();
                throw new IOException("zip contains a directory");
            }
            filename = entry.getName();
        } else if (strict) {
            zip.close();
            throw new IOException("zip contains no entry");
        }
        return new Data(filename, new ZipInputStreamWrapper(zip, strict));
    }

    @Override
    public OutputStream getOutputStream(OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        ZipEntry entry = new ZipEntry(DEFAULT_FILENAME);
        entry.setMethod(ZipEntry.DEFLATED);
        // Level 9 is the strongest deflate setting, trading speed for size.
        zip.setLevel(COMPRESSION_LEVEL_HIGHEST);
        // The entry is opened here, so every write through the wrapper goes into this single
        // entry.
        zip.putNextEntry(entry);

        return new ZipOutputStreamWrapper(zip);
    }

    private static class ZipOutputStreamWrapper extends OutputStream {
        private final ZipOutputStream zip;
        private boolean closed;

        public ZipOutputStreamWrapper(ZipOutputStream zip) {
            this.zip = zip;
            closed = false;
        }

        @Override
        public void close() throws IOException {
            // Makes a repeated close return quietly instead of calling closeEntry again on a
            // closed stream.
            if (closed) {
                // closing an already closed stream is a noop
                return;
            }
            try {
                // Finishes the single entry; close then finalizes the archive and closes the
                // wrapped output stream.
                zip.closeEntry();
                zip.close();
            } finally {
                // Marked closed even when closing fails, so a later close does nothing.
                closed = true;
            }
        }

        @Override
        public void flush() throws IOException {
            zip.flush();
        }

        @Override
        public void write(byte[] buffer, int off, int len) throws IOException {
            zip.write(buffer, off, len);
        }

        @Override
        public void write(int val) throws IOException {
            zip.write(val);
        }
    }

    private static class ZipInputStreamWrapper extends InputStream {
        private final ZipArchiveInputStream zip;
        private final boolean strict;
        private boolean closed;

        public ZipInputStreamWrapper(ZipArchiveInputStream zip, boolean strict) {
            this.zip = zip;
            this.strict = strict;
            closed = false;
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                // closing an already closed stream is a noop
                return;
            }
            try {
                // Non-strict mode ignores any further entries.
                if (!strict) {
                    zip.close();
                } else {
                    try {
                        // Advances to the next entry to prove there is none, skipping whatever of
                        // the current entry was left unread.
                        ArchiveEntry entry = zip.getNextEntry();
                        if (entry != null) {
                            throw new IOException("Multiple ZIP entries (files) found in stream");
                        }
                    } finally {
                        // The archive is closed even when a second entry is found or the lookup
                        // fails.
                        zip.close();
                    }
                }
            } finally {
                closed = true;
            }
        }

        @Override
        public int read() throws IOException {
            // Reads come only from the current entry and return -1 at its end, not at the end of
            // the archive.
            return zip.read();
        }

        @Override
        public int read(byte[] buffer, int start, int length) throws IOException {
            return zip.read(buffer, start, length);
        }

    }
}
