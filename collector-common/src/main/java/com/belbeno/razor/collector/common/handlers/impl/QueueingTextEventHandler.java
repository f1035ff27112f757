/*
 * Deposits each non-null string into a caller-supplied BlockingQueue without waiting, and never
 * calls put on the callback. Null strings are ignored with a debug log. When the queue is full,
 * the event is dropped, logged as an error and passed to callback.reportError, so the reading
 * thread is never held up by a slow consumer.
 */
package com.belbeno.razor.collector.common.handlers.impl;

import com.google.common.base.Preconditions;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.common.handlers.TextEventHandler;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TextEventHandler implementation that adds the event String to a BlockingQueue. The best use of this implementation is to provide an intermediate buffer
 * between a message handler and processing pipeline to assure that the handling of received messages is completed quickly and efficiently.
 * <p>
 * Note: If the queue is full, the event is discarded, an error is logged and reported to the callback.
 * 
 */
public class QueueingTextEventHandler implements TextEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueueingTextEventHandler.class);

    // Better not be null, but check
    private final BlockingQueue<String> queue;

    public QueueingTextEventHandler(BlockingQueue<String> queue) {
        this.queue = Preconditions.checkNotNull(queue, "queue");
    }

    @Override
    public void handle(String dataSourceId, IDataSourceCallback callback, String event) throws InterruptedException {

        if (event == null) {
            LOGGER.debug("Queueing Event Handler given null String.");
            return;
        }
        
        try {
            // add throws IllegalStateException at capacity instead of waiting as put would, so a
            // slow consumer costs messages rather than reader time.
            queue.add(event);
        } catch(IllegalStateException e) {
            final String message = "Insufficient capacity in blocking queue for received message";
            LOGGER.error(message);
            // Each dropped event is reported separately, so a full queue produces one error per
            // incoming message.
            callback.reportError(message, e);
        }
    }
}
