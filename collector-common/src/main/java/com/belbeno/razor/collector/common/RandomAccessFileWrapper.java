/*
 * Adapts a local RandomAccessFile, opened read-only, to IRandomAccessFileWrapper by passing each
 * call straight through.
 */
package com.belbeno.razor.collector.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class RandomAccessFileWrapper implements IRandomAccessFileWrapper {

    private RandomAccessFile reader;

    public RandomAccessFileWrapper(File file) throws FileNotFoundException {
        // Mode "r" allows reading only; a missing file makes this constructor throw
        // FileNotFoundException.
        reader = new RandomAccessFile(file, "r");
    }

    @Override
    public void seek(long pos) throws IOException {
        reader.seek(pos);
    }

    @Override
    public long getFilePointer() throws IOException {
        return reader.getFilePointer();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read(byte[] inbuf, int off, int len) throws IOException {
        // Returns -1 at end of file, as RandomAccessFile.read does.
        return reader.read(inbuf, off, len);
    }
}
