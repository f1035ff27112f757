/*
 * Serves one accepted TCP connection on a pool thread: it reads the remote address, passes the
 * channel to the message handler, reports failures through the callback, and always closes the
 * channel when done.
 */
package com.belbeno.razor.collector.common.portwatcher.impl;

import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.common.handlers.TcpMessageHandler;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpPortHandler implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TcpPortHandler.class);

    private final String dataSourceId;
    private final IDataSourceCallback callback;
    private final TcpMessageHandler messageHandler;
    private final SocketChannel socketChannel;

    TcpPortHandler(SocketChannel socket,
                   String dataSourceId, IDataSourceCallback callback,
                   TcpMessageHandler messageHandler) {
        this.dataSourceId = dataSourceId;
        this.socketChannel = socket;
        this.callback = callback;
        this.messageHandler = messageHandler;
    }

    @Override
    public void run() {
        // Read once before handling so every log line can name the client.
        SocketAddress clientAddress;
        try {
            clientAddress = socketChannel.getRemoteAddress();
        } catch (ClosedByInterruptException ex) {
            closeQuietly();
            LOGGER.info("port handler closed (by interrupt)");
            return;
        } catch (IOException e) {
            closeQuietly();
            LOGGER.debug("Unable to determine client address: {}", e.getMessage());
            callback.reportError("Error reading from TCP stream", e);
            return;
        }

        try {
            LOGGER.debug("{}: Accepted connection", clientAddress);
            try {
                // Handle blocks until the stream is done; the catch clauses below show it may
                // throw InterruptedException or IOException.
                messageHandler.handle(dataSourceId, callback, clientAddress, socketChannel);
            } catch (RuntimeException e) {
                LOGGER.debug("{}: Error handling message, {}", clientAddress, e.getMessage());
                callback.reportError("Unexpected error handling message", e);
            }
        } catch (InterruptedException e) {
            // An interrupt, as from the watcher's shutdownNow, ends handling without an error
            // report.
            LOGGER.debug("{}: Did not successfully report the last event.", clientAddress);
            return;
        } catch (RuntimeException | IOException | Error ex) {
            LOGGER.debug("{}: Error reading from TCP stream, {}", clientAddress, ex.getMessage());
            callback.reportError("Error reading from TCP stream", ex);
            return;
        } finally {
            // Logs the client's remote port, since socket().getPort() is the peer's port.
            LOGGER.debug("{}: Closing stream connected to port {}", clientAddress, socketChannel.socket().getPort());
            closeQuietly();
        }
    }

    /**
     * Close failures are ignored because the connection is being dropped anyway.
     */
    private void closeQuietly() {
        try {
            socketChannel.close();
        } catch (IOException e) {
        }
    }
}
