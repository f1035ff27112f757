/*
 * Keeps a running message count and logs it at DEBUG on every multiple of 500 and on
 * Integer.MAX_VALUE, then resets to 0 at Integer.MAX_VALUE so the count never overflows to a
 * negative value.
 */
package com.belbeno.razor.collector.common.portwatcher.impl;

import java.net.SocketAddress;

import org.slf4j.Logger;

/**
 * Counts received messages and logs the count at DEBUG level every 500 messages.
 */
public final class MessageCountLoggingUtil {
    
    private static final int MESSAGE_COUNTER_THRESHOLD = 500;

    private MessageCountLoggingUtil() {}

    /**
     * Takes the count before this message and returns the new count; for example 499 becomes 500
     * and logs, while 500 becomes 501 silently.
     */
    public static int incrementAndLog(Logger logger, int messageCount, SocketAddress clientAddress) {
        messageCount++;
        if(messageCount % MESSAGE_COUNTER_THRESHOLD == 0 || messageCount == Integer.MAX_VALUE) {
            logger.debug("{}: received {} messages", clientAddress, messageCount);
        }
        if(messageCount == Integer.MAX_VALUE) {
            messageCount = 0;
        }
        return messageCount;
    }

}
