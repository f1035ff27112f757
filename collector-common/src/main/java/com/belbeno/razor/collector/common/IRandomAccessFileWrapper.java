package com.belbeno.razor.collector.common;

import java.io.Closeable;
import java.io.IOException;

/**
 * Provides a common interface to manage a file pointer, in the manner of a RandomAccessFile.
 * The key methods are seek(long) and getFilePointer()
 */
public interface IRandomAccessFileWrapper extends Closeable {
    void seek(long pos) throws IOException;
    long getFilePointer() throws IOException;
    void close() throws IOException;
    /**
     * Reads at most len bytes into inbuf starting at off and returns the count read.
     */
    int read(byte[] inbuf, int off, int len) throws IOException;
}
