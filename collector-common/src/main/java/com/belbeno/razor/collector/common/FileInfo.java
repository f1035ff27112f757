package com.belbeno.razor.collector.common;

import java.io.IOException;

/**
 * Read state for one file, shared between processors and guarded by synchronizing on the instance.
 * readerPosition is a byte offset for plain files and a line count for .gz files.
 */
public class FileInfo {
    private long previousReadFileLength;
    private long lastReadTime;
    private long readerPosition;
    /**
     * Set while a read is running. FileProcessor checks it so that only one read per file runs at
     * a time.
     */
    private boolean readInProgress = false;

    /**
     * previousFileLength seeds only the previous length. The reader position starts at 0, and the last
     * read time starts at construction, so the remote timeout counts from creation.
     */
    public FileInfo(long previousFileLength) {
        this.previousReadFileLength = previousFileLength;
        this.lastReadTime = System.currentTimeMillis();
        this.readerPosition = 0;
    }

    /**
     * Get previous file length value.
     * This is the value used for detecting if the source file has become larger.
     * @return the previous file length
     */

    public long getPreviousFileLength() {
        return previousReadFileLength;
    }

    /**
     * Set previous file length value.
     * This is the value used for detecting if the source file has become larger.
     * @param previousFileLength the file length at the last read
     */
    public void setPreviousFileLength(long previousFileLength) {
        this.previousReadFileLength = previousFileLength;
    }

    /**
     * Get timestamp of last file read.
     * This value is used for detecting if a remote file is no longer being read.
     * @return the last time the file was read
     */
    public long getLastReadTime() {
        return lastReadTime;
    }

    /**
     * Set timestamp of last file read.
     * This value is used for detecting if a remote file is no longer being read.
     * @param lastReadTime time of last file read
     */
    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    /**
     * Get the last position read.
     * This is value is used for reading files from where it left off.
     * @return the last read position
     */
    public long getReaderPosition() { return readerPosition; }

    /**
     * Set the last position read
     * @param readerPosition the current reader position of the file
     */
    public void setReaderPosition(long readerPosition) { this.readerPosition = readerPosition; }

    /**
     * Is there a read in progress
     * @return true if there is a read in progress
     */
    public boolean getReadInProgress() {
        return this.readInProgress;
    }

    /**
     * Set whether there is a read in progress
     * @param value true if a read is in progress, otherwise false
     */
    public void setReadInProgress(boolean value) {
        readInProgress = value;
    }

    /**
     * Reset the reader position and previous file length to 0
     * This is called when a file has been rotated
     */
    public void reset() {
        // Leaves lastReadTime and readInProgress unchanged.
        this.readerPosition = 0;
        this.previousReadFileLength = 0;
    }

    public void initialize(final AbstractFileWrapper file) throws IOException {
        this.readerPosition = 0;
        // Uses the current length as the baseline, so isLonger stays false until the file grows.
        this.previousReadFileLength = file.getLength();
    }
}
