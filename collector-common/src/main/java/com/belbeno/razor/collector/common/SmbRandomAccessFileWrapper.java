/*
 * Adapts a jcifs SmbRandomAccessFile to the random-access file interface, opened read-only. Every
 * call passes straight through to the jcifs reader, and IOExceptions propagate unchanged.
 */
package com.belbeno.razor.collector.common;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * SMB version backed by a read-only SmbRandomAccessFile.
 */
class SmbRandomAccessFileWrapper implements IRandomAccessFileWrapper {

    private final SmbRandomAccessFile reader;

    public SmbRandomAccessFileWrapper(SmbFile file) throws SmbException, MalformedURLException, UnknownHostException {
        // "r" opens the remote file read-only, and the constructor can fail with SMB, URL or
        // host-lookup errors.
        reader = new SmbRandomAccessFile(file, "r");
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
        return reader.read(inbuf, off, len);
    }
}
