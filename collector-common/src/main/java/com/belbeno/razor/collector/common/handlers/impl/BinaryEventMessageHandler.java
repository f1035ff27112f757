/*
 * Reads the entire stream into memory and passes it as one byte array to a BinaryEventHandler,
 * which by default emits one BinaryEvent per stream. For TCP that array spans the whole connection
 * until the client closes it. For UDP it is one datagram.
 */
package com.belbeno.razor.collector.common.handlers.impl;

import com.google.common.io.ByteStreams;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.common.handlers.AbstractMessageHandler;
import com.belbeno.razor.collector.common.handlers.BinaryEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;

/**
 * Passes the received bytes as a single byte array to a {@link com.belbeno.razor.collector.common.handlers.BinaryEventHandler BinaryEventHandler}.
 * <p>
 * By default, this handler constructs a new {@link com.belbeno.razor.collector.common.handlers.impl.DefaultBinaryEventHandler DefaultBinaryEventHandler}.
 * 
 */
public class BinaryEventMessageHandler extends AbstractMessageHandler {

    /**
     * Set once at construction and shared by every handle call, possibly from several sources.
     */
    private final BinaryEventHandler eventHandler;

    public BinaryEventMessageHandler() {
        this(new DefaultBinaryEventHandler());
    }

    public BinaryEventMessageHandler(BinaryEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public void handle(String dataSourceId, IDataSourceCallback callback, SocketAddress clientAddress, InputStream inputStream)
            throws IOException, InterruptedException {
        // Blocks until end of stream, and memory grows with the input size with no limit. An empty
        // stream gives a zero-length array, which is still passed on.
        byte[] data = ByteStreams.toByteArray(inputStream);
        eventHandler.handle(dataSourceId, callback, data);
    }

}
