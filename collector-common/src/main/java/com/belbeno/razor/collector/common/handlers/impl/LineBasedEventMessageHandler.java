/*
 * Decodes the stream with a configurable charset and hands each line, without its terminator, to a
 * TextEventHandler. It counts lines for periodic logging. Instances come only from the nested
 * Builder, which defaults to UTF-8 and to DefaultTextEventHandler. Nothing is kept between calls,
 * so the count restarts at zero for every stream.
 */
package com.belbeno.razor.collector.common.handlers.impl;

import com.google.common.base.Charsets;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.common.handlers.AbstractMessageHandler;
import com.belbeno.razor.collector.common.handlers.TextEventHandler;
import com.belbeno.razor.collector.common.portwatcher.impl.MessageCountLoggingUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketAddress;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message handler that processes data one line at a time to a {@link com.belbeno.razor.collector.common.handlers.TextEventHandler TextEventHandler}.
 * <p>
 * By default, this handler constructs a new {@link com.belbeno.razor.collector.common.handlers.impl.DefaultTextEventHandler DefaultTextEventHandler}.
 * 
 */
public final class LineBasedEventMessageHandler extends AbstractMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(LineBasedEventMessageHandler.class);

    private final TextEventHandler eventHandler;
    private final Charset charset;

    private LineBasedEventMessageHandler(TextEventHandler eventHandler, Charset charset) {
        this.eventHandler = eventHandler;
        this.charset = charset;
    }

    @Override
    public void handle(String dataSourceId, IDataSourceCallback callback, SocketAddress clientAddress, InputStream inputStream) throws IOException, InterruptedException {
        // The reader is not closed here. AbstractMessageHandler closes the underlying stream after
        // this method returns.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset));
        int messageCount = 0;
        String line = null;
        // readLine splits on \n, \r or \r\n and drops the terminator, so "a\r\nb" yields "a" then
        // "b". Empty lines arrive as empty strings and are passed on, and a last line without a
        // terminator is still delivered.
        while ( (line = reader.readLine()) != null) {
            // The util returns the new count, which must be stored back because the int is passed
            // by value.
            messageCount = MessageCountLoggingUtil.incrementAndLog(LOGGER, messageCount, clientAddress);
            eventHandler.handle(dataSourceId, callback, line);
        }
    }

    /**
     * LineBasedEventMessageHandler builder.
     */
    public static class Builder {
        private TextEventHandler eventHandler;
        /**
         * UTF-8 unless changed. setCharset(null) is stored unchecked and fails only in handle,
         * when InputStreamReader throws NullPointerException.
         */
        private Charset charset = Charsets.UTF_8;

        /**
         * Set the TextEventHandler.
         * 
         * @param eventHandler
         * @return
         */
        public Builder setEventHandler(TextEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            return this;
        }

        /**
         * Set the charset. Defaults to UTF-8.
         * @param charset
         * @return
         */
        public Builder setCharset(Charset charset) {
            this.charset = charset;
            return this;
        }
        /**
         * Builds instance of LineBasedEventMessageHandler.
         *
         * @return LineBasedEventMessageHandler
         */
        public LineBasedEventMessageHandler  build() {
            // The default is written into the builder's field, so repeated build() calls share the
            // same DefaultTextEventHandler instance.
            if (eventHandler == null) {
                eventHandler = new DefaultTextEventHandler();
            }
            return new LineBasedEventMessageHandler(eventHandler, charset);
        }

    }
}
