package com.belbeno.razor.collector.common;

/**
 * Receives errors and line events raised from file tailer and processor threads.
 */
public interface IFileTailerCallback {

    /**
     * Report when an error occurs in a filetailer/fileprocessor thread
     */
    public void reportErrorFromThread(String message, Throwable e);


    /**
     * Report when an event occurs from a filetailer/fileprocessor thread
     */
    public void reportEventFromThread(String payload, long time);
}
