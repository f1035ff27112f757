package com.belbeno.razor.collector.common.handlers;

import com.belbeno.razor.collector.api.IDataSourceCallback;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

/**
 * The TCPMessageHandler accepts a {@link java.nio.channels.SocketChannel SocketChannel} that is ready for reading from the client.
 * <p>
 * Implementers can utilize this {@link java.nio.channels.SocketChannel SocketChannel}
 * to read from the client, detecting messages on their own terms.
 * Messages can then be passed on to the {@link com.belbeno.razor.collector.common.handlers.TextEventHandler TextEventHandler} or
 * {@link com.belbeno.razor.collector.common.handlers.BinaryEventHandler BinaryEventHandler} for further processing.
 *
 */
public interface TcpMessageHandler {

    /**
     * Method that passes in the {@link java.nio.channels.SocketChannel SocketChannel} that is ready for reading from the client
     * @param dataSourceId identifier used to mark the source of data
     * @param callback that is available to hand off messages and report errors
     * @param clientAddress of the client connection
     * @param socket
     * @throws IOException in case of I/O failure
     * @throws InterruptedException in case of threading issue
     */
    public void handle(String dataSourceId, IDataSourceCallback callback, SocketAddress clientAddress, SocketChannel socket)
            throws IOException, InterruptedException;
}
