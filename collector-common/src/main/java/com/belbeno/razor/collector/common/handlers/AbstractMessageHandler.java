/*
 * Adapts UDP datagrams and TCP socket channels to one abstract stream method, so subclasses only
 * parse an InputStream. Either transport's stream is closed when the subclass returns or throws.
 */
package com.belbeno.razor.collector.common.handlers;

import com.belbeno.razor.collector.api.IDataSourceCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

/**
 * The AbstractMessageHandler is a simple base class that manages the streams from UDP or TCP socket connections.
 */
public abstract class AbstractMessageHandler implements TcpMessageHandler, UdpMessageHandler {

    @Override
    public void handle(String dataSourceId, IDataSourceCallback callback, SocketAddress clientAddress, DatagramPacket packet)
            throws IOException, InterruptedException {
        // Offset and length limit the stream to the bytes actually received, since the packet's
        // backing buffer can be larger than the datagram.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength())) {
            handle(dataSourceId, callback, clientAddress, bis);
        }
    }

    @Override
    public void handle(String dataSourceId, IDataSourceCallback callback, SocketAddress clientAddress, SocketChannel socket)
            throws IOException, InterruptedException {
        // The channel must be in blocking mode, because the socket adaptor's stream throws
        // IllegalBlockingModeException otherwise. Closing this stream also closes the socket, so
        // one call consumes the whole connection.
        try (InputStream inputStream = socket.socket().getInputStream()) {
            handle(dataSourceId, callback, clientAddress, inputStream);
        }
    }

    public abstract void handle(String dataSourceId, IDataSourceCallback callback, SocketAddress clientAddress, InputStream inputStream)
            throws IOException, InterruptedException;

}
