/*
 * Receives UDP datagrams on a port and passes each to the message handler on the run() thread, one
 * at a time. run() binds the socket, publishes it in a volatile field, and loops on receive until
 * interrupted. stop() interrupts that thread and also closes the socket, because a blocked
 * DatagramSocket.receive does not wake on an interrupt; the resulting SocketException is logged as
 * a normal stop. Bind failures and other read failures are reported and set the plugin to
 * FATAL_ERROR.
 */
package com.belbeno.razor.collector.common.portwatcher.impl;

import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.api.PluginStatus;
import com.belbeno.razor.collector.api.base.AbstractDataSource;
import com.belbeno.razor.collector.api.base.AbstractPluginConfiguration;
import com.belbeno.razor.collector.common.handlers.UdpMessageHandler;
import com.belbeno.razor.collector.common.portwatcher.PortWatcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpPortWatcher<C extends AbstractPluginConfiguration> implements PortWatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(UdpPortWatcher.class);

    /**
     * 65535 is the largest value the UDP length field can hold, so no datagram is larger; longer
     * data would be truncated to the buffer.
     */
    private static final int DATAGRAM_BUFFER_LENGTH = 65535;

    private final String dataSourceId;
    private final UdpMessageHandler messageHandler;
    private final IDataSourceCallback callback;
    private final int port;
    private final AbstractDataSource<C> plugin;
    
    private volatile Thread thisThread;
    /**
     * Shared with stop() so another thread can close the socket and unblock receive.
     */
    private volatile DatagramSocket socket;

    public UdpPortWatcher(String dataSourceId, int port, IDataSourceCallback callback, AbstractDataSource<C> plugin,
            UdpMessageHandler messageHandler) {
        this.dataSourceId = dataSourceId;
        this.port = port;
        this.callback = callback;
        this.plugin = plugin;
        this.messageHandler = messageHandler;
    }

    @Override
    public void run() {
        this.thisThread = Thread.currentThread();
        // Local copy used inside the loop; the field is set only after binding succeeds, so
        // closeQuietly never sees a half-built socket.
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
            callback.reportError("Failed to bind to udp port " + port, e);
            // Returning here skips the finally block below, since the socket never opened.
            plugin.setStatus(PluginStatus.FATAL_ERROR);
            return;
        }
        this.socket = socket;
        LOGGER.info(plugin.formatPluginLogMessage("Data source listening on udp port " + port));

        // Counts datagrams from all senders together, although each log line names the sender of
        // the current one.
        int messageCount = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // A fresh buffer for each packet means the packet passed to the handler is not
                // overwritten by the next receive.
                final byte[] buf = new byte[DATAGRAM_BUFFER_LENGTH];
                final DatagramPacket packet = new DatagramPacket(buf, buf.length);

                socket.receive(packet);// blocks until a packet arrives; stop() closes the socket, which throws a SocketException here
                callback.reportRun();
                messageCount = MessageCountLoggingUtil.incrementAndLog(LOGGER, messageCount, packet.getSocketAddress());
                // Handler runtime errors are reported per packet and the loop keeps going, so one
                // bad datagram does not stop the watcher.
                try {
                    messageHandler.handle(dataSourceId, callback, packet.getSocketAddress(), packet);
                } catch (RuntimeException ex) {
                    callback.reportError("Failed to handle message", ex);
                }
            }
        } catch (InterruptedException | SocketException e) {
            LOGGER.info(plugin.formatPluginLogMessage(
                    "Data source stopping: " + e.getMessage() + (e instanceof InterruptedException ? " (Interrupted)" : "")));
        } catch (IOException e) {
            LOGGER.debug(plugin.formatPluginLogMessage(
                    String.format("Failed to read from udp port %d: %s", port, e.getMessage())));
            callback.reportError("Failed to read from udp port " + port, e);
            plugin.setStatus(PluginStatus.FATAL_ERROR);
        } catch (RuntimeException | Error e) {
            LOGGER.debug(plugin.formatPluginLogMessage(
                    String.format("Failed to process packet from udp port %d: %s", port, e.getMessage())));
            callback.reportError("Failed to process UDP packet", e);
            plugin.setStatus(PluginStatus.FATAL_ERROR);
        } finally {
            // Runs on every exit after binding, so the port is released even on errors.
            closeQuietly();
            LOGGER.info(plugin.formatPluginLogMessage("Data source stopped listening on udp port " + port));
        }
    }

    @Override
    public void stop() {
        // Does nothing if run() has not started, because no socket exists yet to close.
        if ((thisThread != null)) {
            thisThread.interrupt();
            closeQuietly();
        }
    }

    private void closeQuietly() {
        // The isClosed check lets both stop() and run's finally call this without closing twice.
        if (this.socket != null && !this.socket.isClosed()) {
            this.socket.close();
        }
    }
}
