/*
 * Factory for TextEventHandler implementations. Its only handler buffers text in a queue the
 * caller owns and drains elsewhere, rather than turning the text into events.
 */
package com.belbeno.razor.collector.common.handlers;

import com.belbeno.razor.collector.common.handlers.impl.QueueingTextEventHandler;

import java.util.concurrent.BlockingQueue;

/**
 * Helper/factory class to provide useful {@link com.belbeno.razor.collector.common.handlers.TextEventHandler TextEventHandler} implementations.
 *
 */
public final class TextEventHandlers {

    /**
     * Disabled constructor.
     */
    private TextEventHandlers() {
        // Private Construction
    }

    /**
     * Creates a {@link com.belbeno.razor.collector.common.handlers.TextEventHandler TextEventHandler} that strictly takes in the text and places it on a blocking queue.
     * <p>
     * The created queueing handler does nothing when a null String is received.
     * 
     * @param queue blocking queue where the String input is deposited
     * @return {@link com.belbeno.razor.collector.common.handlers.TextEventHandler TextEventHandler} that takes in a String and never outputs anything
     */
    public static TextEventHandler createQueueingEventHandler(BlockingQueue<String> queue) {
        // A null queue is rejected here with a NullPointerException. When the queue is full, later
        // events are dropped and reported through the callback instead of blocking the reader.
        return new QueueingTextEventHandler(queue);
    }

}
