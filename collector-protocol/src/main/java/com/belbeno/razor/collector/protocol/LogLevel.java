package com.belbeno.razor.collector.protocol;

/**
 * Log levels that a messaging service can support; DEFAULT means pass the buck up the hierarchy
 * 
 *
 */
public enum LogLevel
{
    /**Default log level value - use the default log level from the parent node in the hierarchy **/
    DEFAULT,
    /**
     * Trace log level
     */
    TRACE,
    /**
     * Debug log level
     */
    DEBUG,
    /**
     * Info log level
     */
    INFO,
    /**
     * Warning log level
     */
    WARN,
    /**
     * Error log level
     */
    ERROR;         
}
