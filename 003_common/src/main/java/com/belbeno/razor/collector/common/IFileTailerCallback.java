package com.belbeno.razor.collector.common;

/**
 * Receives errors and line-count events raised from file tailer and processor threads.
 */
public interface IFileTailerCallback {

    /**
     * Report when an error occurs in a filetailer/fileprocessor thread
     */
    public void reportErrorFromThread(String reason, Throwable e);


    /**
     * Report when an event occurs from a filetailer/fileprocessor thread
     */
    public void reportEventFromThread(String reason, long linesWritten);
}
