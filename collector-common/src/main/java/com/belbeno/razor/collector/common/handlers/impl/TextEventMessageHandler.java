/*
 * Reads the whole stream into one string in the configured charset and passes it to a
 * TextEventHandler in a single call. Instances come only from the nested Builder, which defaults
 * to UTF-8 and DefaultTextEventHandler. For TCP the event is delivered only after the client
 * closes the connection; for UDP there is one per datagram.
 */
package com.belbeno.razor.collector.common.handlers.impl;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.common.handlers.AbstractMessageHandler;
import com.belbeno.razor.collector.common.handlers.TextEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketAddress;
import java.nio.charset.Charset;

/**
 * A message handler that processes data as a single stream to a {@link com.belbeno.razor.collector.common.handlers.TextEventHandler TextEventHandler}.
 * <p>
 * By default, this handler constructs a new {@link com.belbeno.razor.collector.common.handlers.impl.DefaultTextEventHandler DefaultTextEventHandler}.
 * 
 */
public final class TextEventMessageHandler extends AbstractMessageHandler {

    private final TextEventHandler eventHandler;
    private final Charset charset;

    private TextEventMessageHandler(TextEventHandler eventHandler, Charset charset) {
        this.eventHandler = eventHandler;
        this.charset = charset;
    }

    @Override
    public void handle(String dataSourceId, IDataSourceCallback callback, SocketAddress clientAddress, InputStream inputStream) throws IOException, InterruptedException {
        // Reads to end of stream with no size limit. An empty stream yields an empty string, never
        // null, so it is still passed on, and QueueingTextEventHandler will queue it.
        String data = CharStreams.toString(new InputStreamReader(inputStream, charset));
        eventHandler.handle(dataSourceId, callback, data);
    }

    /**
     * TextEventMessageHandler builder.
     */
    public static class Builder {
        private TextEventHandler eventHandler;
        /**
         * UTF-8 unless setCharset is called. A null charset is stored unchecked and fails only
         * inside handle.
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
         * Builds instance of TextEventMessageHandler.
         *
         * @return TextEventMessageHandler
         */
        public TextEventMessageHandler build() {
            // The default is stored in the builder, so later build() calls share one
            // DefaultTextEventHandler instance.
            if (eventHandler == null) {
                eventHandler = new DefaultTextEventHandler();
            }
            return new TextEventMessageHandler(eventHandler, charset);
        }

    }
}
