package com.belbeno.razor.collector.datasource.dirwatcher.impl;

/**
 * Exception to be thrown when concurrent read of a tracked directory is attempted.
 */
@SuppressWarnings("serial")
public class ConcurrentReadException extends Exception {

    /**
     * Constructor with given message.
     *
     * @param message exception message
     */
    public ConcurrentReadException(String message) {
        // Checked exception, so the caller of start() in DirectoryWatcher has to handle an
        // overlapping read explicitly.
        super(message);
    }

}
