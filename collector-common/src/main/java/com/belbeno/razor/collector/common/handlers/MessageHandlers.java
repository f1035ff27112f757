/*
 * Static factories that all return AbstractMessageHandler, so any result can serve a UDP or a TCP
 * source. The variants differ in how the stream is split (whole, per line, per regex token, raw
 * bytes) and in whether the downstream handler is supplied. The no-argument forms fall back to
 * default handlers that wrap the data in events and put them on the callback. None of these
 * methods changes the builders' UTF-8 charset.
 */
package com.belbeno.razor.collector.common.handlers;

import com.belbeno.razor.collector.common.handlers.impl.BinaryEventMessageHandler;
import com.belbeno.razor.collector.common.handlers.impl.LineBasedEventMessageHandler;
import com.belbeno.razor.collector.common.handlers.impl.ScannerBasedEventMessageHandler;
import com.belbeno.razor.collector.common.handlers.impl.TextEventMessageHandler;

/**
 * Useful factory methods for constructing MessageHandler implementations.
 */
public final class MessageHandlers {

    private MessageHandlers() {
        // Prevent Construction
    }

    /**
     * The default downstream handler makes one BinaryEvent from each whole stream.
     */
    public static AbstractMessageHandler newBinaryEventMessageHandler() {
        return new BinaryEventMessageHandler();
    }

    /**
     * The handler is stored without a null check, so a null one fails only at the first handle
     * call, with a NullPointerException.
     */
    public static AbstractMessageHandler newBinaryEventMessageHandler(BinaryEventHandler eventHandler) {
        return new BinaryEventMessageHandler(eventHandler);
    }

    /**
     * Returns a message handler that treats each event as a single line of UTF-8 text and outputs as an event.
     * 
     * @return a message handler that emits one event per UTF-8 line
     */
    public static AbstractMessageHandler newLineBasedEventMessageHandler() {
        // No handler is set, so build() supplies a DefaultTextEventHandler and each decoded line
        // becomes one Event.
        return new LineBasedEventMessageHandler.Builder().build();
    }

    /**
     * Requires a TextEventHandler to be passed in.
     * 
     * @see newLineBasedEventMessageHandler()
     * 
     * @param eventHandler
     * @return
     */
    public static AbstractMessageHandler newLineBasedEventMessageHandler(TextEventHandler eventHandler) {
        // A null eventHandler is replaced in build() by the default, giving the same result as the
        // no-argument method.
        return new LineBasedEventMessageHandler.Builder().setEventHandler(eventHandler).build();
    }

    /**
     * Allows the user to pass in a regex pattern that is used for detecting the next message in the stream. For instance, new lines: \n, or \r\n could be
     * passed in. This can be used for multiline messages, such as JSON or formatted XML.
     * 
     * Alternatively, '$' can be used to pass in the entire stream as a single message to the handler.
     * 
     * @see newLineBasedEventMessageHandler()
     * 
     * @param delimiterPattern
     * @return
     */
    public static AbstractMessageHandler newScannerBasedEventMessageHandler(String delimiterPattern) {
        // The pattern is compiled right away, so a null pattern or an invalid regex fails here
        // rather than at the first message. This handler puts Events directly on the callback and
        // takes no TextEventHandler.
        return new ScannerBasedEventMessageHandler(delimiterPattern);
    }

    /**
     * Returns a message handler that treats for UTF-8 text to be passed through as an event.
     * 
     * @return entire UTF-8 content as a single event
     */
    public static AbstractMessageHandler newTextEventMessageHandler() {
        // The whole decoded stream becomes a single Event.
        return new TextEventMessageHandler.Builder().build();
    }

    /**
     * Requires a TextEventHandler to be passed in
     * 
     * @see newTextEventMessageHandler()
     * 
     * @param eventHandler
     * @return
     */
    public static AbstractMessageHandler newTextEventMessageHandler(TextEventHandler eventHandler) {
        // A null eventHandler falls back to the default in build().
        return new TextEventMessageHandler.Builder().setEventHandler(eventHandler).build();
    }
}
