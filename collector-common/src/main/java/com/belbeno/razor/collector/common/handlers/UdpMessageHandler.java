package com.belbeno.razor.collector.common.handlers;

import com.belbeno.razor.collector.api.IDataSourceCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;

/**
 * <p>
 * The UDPMessageHandler accepts a {@link java.net.DatagramPacket DatagramPacket} that is ready for reading from the client.
 * Implementers can utilize this {@link java.net.DatagramPacket DatagramPacket}
 * to read from the client.
 *
 */
public interface UdpMessageHandler {

    /**
     * Handle received message.
     * @param dataSourceId identifier used to mark the source of data
     * @param callback
     * @param clientAddress
     * @param packet
     * @throws IOException
     * @throws InterruptedException
     */
    public void handle(String dataSourceId, IDataSourceCallback callback, SocketAddress clientAddress, DatagramPacket packet)
            throws IOException, InterruptedException;
}
