/*
 * Listens on a TCP port and hands each accepted connection to a TcpPortHandler on a bounded thread
 * pool, so one slow client does not block new connections. run() owns the listening socket on the
 * calling thread and records that thread so stop() can interrupt it. stop() shuts the pool down,
 * interrupting running handlers, then interrupts the watcher thread to break a blocked accept().
 * Any failure other than that interrupt is reported and marks the plugin FATAL_ERROR.
 */
package com.belbeno.razor.collector.common.portwatcher.impl;

import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.api.PluginStatus;
import com.belbeno.razor.collector.api.base.AbstractDataSource;
import com.belbeno.razor.collector.api.base.AbstractPluginConfiguration;
import com.belbeno.razor.collector.common.handlers.TcpMessageHandler;
import com.belbeno.razor.collector.common.portwatcher.PortWatcher;
import com.belbeno.razor.common.concurrent.BlockingThreadPoolExecutor;

import java.net.InetSocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for watching a TCP port.  Upon receiving a connection, it will call the configured
 * TcpMessageHandler
 *
 * @see TcpMessageHandler
 */
public class TcpPortWatcher<C extends AbstractPluginConfiguration> implements PortWatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(TcpPortWatcher.class);
    /**
     * Up to 10 connections are handled at once, with up to 500 more waiting in the queue.
     */
    private static final int THREAD_POOL_SIZE = 10;
    private static final int QUEUE_SIZE = 500;

    private final BlockingThreadPoolExecutor handlerExecutor = new BlockingThreadPoolExecutor(THREAD_POOL_SIZE, QUEUE_SIZE);
    private final String dataSourceId;
    private final TcpMessageHandler messageHandler;
    private final IDataSourceCallback callback;
    private final int port;
    private final AbstractDataSource<C> plugin;
    
    /**
     * Volatile so stop(), called from another thread, sees the thread set by run().
     */
    private volatile Thread thisThread;

    public TcpPortWatcher(String dataSourceId, int port, IDataSourceCallback callback, AbstractDataSource<C> plugin,
            TcpMessageHandler messageHandler) {
        this.dataSourceId = dataSourceId;
        this.port = port;
        this.callback = callback;
        this.plugin = plugin;
        this.messageHandler = messageHandler;
    }

    @Override
    public void run() {
        this.thisThread = Thread.currentThread();
        // Try-with-resources closes the listening socket on every exit path, freeing the port.
        try (ServerSocketChannel serverSocket = ServerSocketChannel.open()) {
            serverSocket.bind(new InetSocketAddress(port));
            LOGGER.info(plugin.formatPluginLogMessage("Data source listening on tcp port " + port));

            // Checked each pass so an interrupt that arrives between accepts also ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                final SocketChannel socket;
                try {
                    LOGGER.debug("Waiting for a connection");
                    socket = serverSocket.accept();
                } catch (ClosedByInterruptException ex) { // the thread was interrupted because the watcher was stopped
                    LOGGER.info("TCP port watcher on port {} closing (by interrupt)", port);
                    return;
                }
                // Signals activity to the callback for each accepted connection, before the
                // handler runs.
                callback.reportRun();

                LOGGER.debug("Connected");
                // Warns only; the connection is still submitted, as the warning text says it may
                // be dropped.
                if (handlerExecutor.isFull()) {
                    LOGGER.warn(plugin.formatPluginLogMessage(
                    		"TcpPortWatcher listening on port {} has filled its executor queue.  New incoming connections may be dropped."),
                            port);
                }
                handlerExecutor.execute(new TcpPortHandler(socket, dataSourceId, callback, this.messageHandler));
            }
        } catch (Error | Exception e) {
            LOGGER.debug(plugin.formatPluginLogMessage("Failed to read from tcp port " + e.getMessage()));
            callback.reportError("Failed to read from TCP port " + port, e);
            plugin.setStatus(PluginStatus.FATAL_ERROR);
        } finally {
            LOGGER.info(plugin.formatPluginLogMessage("Data source stopped listening on tcp port " + port));
        }
    }

    @Override
    public void stop() {
        LOGGER.debug("Stopping TCP port watcher");
        // shutdownNow interrupts running handlers, which TcpPortHandler treats as a quiet end.
        if (!handlerExecutor.isShutdown()) {
            handlerExecutor.shutdownNow();
        }
        // Null if run() has not started yet, in which case only the pool is shut down.
        if ((thisThread != null)) {
            // interrupting the watcher thread makes a blocked accept() throw ClosedByInterruptException
            thisThread.interrupt();
        }
    }
}
