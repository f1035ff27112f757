package com.belbeno.razor.collector.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Objects;

/**
 * Base for local and remote files. Equality and hashing go by getPath alone, so two wrappers with
 * the same path are equal and share a hash even when they are different subclasses.
 */
public abstract class AbstractFileWrapper {

    // Used for identifying remote files which are no longer being actively read.

    private static final long UNREAD_FILE_THRESHOLD_MILLIS = 120000L;

    /**
     * Checks to see if a file has become longer than what was last processed.
     *
     * @param info file info
     * @return true if the file has become longer
     */

    public boolean isLonger(FileInfo info) throws IOException {
        // Equal lengths make both this and isRotated return false, which means no change.
        long fileLength = getLength();
        long previousLength = info.getPreviousFileLength();
        if (fileLength > previousLength) {
            return true;
        }
        return false;
    }

    /**
     * Checks to see if the file has become shorter than what was last processed,
     * which indicates that it was rotated before the next read occurred.
     *
     * @param info file info
     * @return true if the file has been rotated
     */
    public boolean isRotated(FileInfo info) throws IOException {
        // Rotation is judged by length only. A file that is truncated and then regrows past the
        // previous length reads as longer, not rotated.
        long fileLength = getLength();
        long previousLength = info.getPreviousFileLength();
        if (fileLength < previousLength) {
            return true;
        }
        return false;
    }

    public boolean isRemoteTimedOut(FileInfo info) {
        // Only remote files can time out. They time out when the last read is more than 120000 ms
        // old. With a last read at 1000 and now at 121001, 121001 - 120000 = 1001 > 1000, so the
        // result is true.
        if (isRemote() && System.currentTimeMillis() - UNREAD_FILE_THRESHOLD_MILLIS > info.getLastReadTime()) {
            return true;
        }
        return false;
    }

    public abstract void createNewFile() throws IOException;

    public abstract void delete() throws IOException;

    public abstract boolean exists() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract IRandomAccessFileWrapper getRandomAccessFile() throws IOException, MalformedURLException, UnknownHostException, FileNotFoundException;

    public abstract long getLastModified() throws IOException;

    public abstract long getLength() throws IOException;

    public abstract String getName();

    public abstract boolean isDirectory() throws IOException;

    public abstract boolean isFile() throws IOException;

    public abstract List<AbstractFileWrapper> getChildFiles() throws IOException;

    public abstract String getPath();

    public abstract boolean isRemote();

    @Override
    public int hashCode() {
        // Hashes the same value that equals compares, so the hashCode/equals contract holds.
        return Objects.hash(this.getPath());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof AbstractFileWrapper) {
            AbstractFileWrapper other = (AbstractFileWrapper) obj;
            return Objects.equals(this.getPath(), other.getPath());
        }
        return false;
    }

}
