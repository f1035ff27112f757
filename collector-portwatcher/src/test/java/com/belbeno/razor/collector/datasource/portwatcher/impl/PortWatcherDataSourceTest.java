package com.belbeno.razor.collector.datasource.portwatcher.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.razor.collector.api.BinaryEvent;
import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.PluginStatus;
import com.belbeno.razor.collector.common.RecordingDataSourceCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The port watcher as the host drives it, on free loopback ports.
 */
class PortWatcherDataSourceTest {

    private final RecordingDataSourceCallback callback = new RecordingDataSourceCallback(Map.of());
    private final BlockingQueue<Object> events = callback.events;
    private final BlockingQueue<String> errors = callback.errors;
    private final AtomicInteger runs = callback.runs;
    private final List<PortWatcherDataSourceImpl> plugins = new ArrayList<>();

    @AfterEach
    void stopPlugins() {
        plugins.forEach(PortWatcherDataSourceImpl::stop);
    }

    private PortWatcherDataSourceImpl plugin(int port, String protocol, String dataFormat) throws Exception {
        PortWatcherDataSourceImpl plugin = new PortWatcherDataSourceImpl();
        plugin.setCallback(callback);
        plugin.updated("pw1", config(port, protocol, dataFormat));
        plugins.add(plugin);
        return plugin;
    }

    private static String config(int port, String protocol, String dataFormat) {
        return "{\"port\":" + port + ",\"protocol\":\"" + protocol + "\",\"dataFormat\":\"" + dataFormat + "\"}";
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void sendTcp(int port, String text) throws Exception {
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port); OutputStream out = socket.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                return;
            } catch (IOException notListeningYet) {
                if (i > 50) {
                    throw notListeningYet;
                }
                Thread.sleep(100);
            }
        }
    }

    private static void sendUdp(int port, byte[] data) throws Exception {
        Thread.sleep(500);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    private Object next() throws InterruptedException {
        Object event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event, "no event; errors " + errors);
        return event;
    }

    @Test
    void tcpText() throws Exception {
        int port = freePort();
        plugin(port, "tcp", "text").start();
        sendTcp(port, "line one\nline two\n");
        assertEquals("pw1:line one", next());
        assertEquals("pw1:line two", next());

        // two connections at once
        try (Socket first = new Socket(InetAddress.getLoopbackAddress(), port);
             Socket second = new Socket(InetAddress.getLoopbackAddress(), port)) {
            first.getOutputStream().write("from first\n".getBytes(StandardCharsets.UTF_8));
            second.getOutputStream().write("from second\n".getBytes(StandardCharsets.UTF_8));
            assertEquals(Set.of("pw1:from first", "pw1:from second"), new HashSet<>(List.of(next(), next())));
        }
        Thread.sleep(500);
        assertEquals(3, runs.get());
    }

    @Test
    void tcpLogRhythmAndBinary() throws Exception {
        int logRhythm = freePort();
        plugin(logRhythm, "tcp", "logRhythm").start();
        sendTcp(logRhythm, "first\nsecond\n");
        assertEquals("pw1:first", next());
        assertEquals("pw1:second", next());

        int binary = freePort();
        plugin(binary, "tcp", "binary").start();
        sendTcp(binary, "\u0001raw\nbytes");
        BinaryEvent event = (BinaryEvent) next();
        assertEquals("pw1", event.getDataSourceId());
        assertArrayEquals("\u0001raw\nbytes".getBytes(StandardCharsets.UTF_8), event.getPayload());
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void udpTextAndBinary() throws Exception {
        int text = freePort();
        plugin(text, "udp", "text").start();
        sendUdp(text, "a datagram".getBytes(StandardCharsets.UTF_8));
        assertEquals("pw1:a datagram", next());

        int binary = freePort();
        plugin(binary, "udp", "binary").start();
        sendUdp(binary, new byte[] {0, 1, 2, (byte) 0xff});
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, ((BinaryEvent) next()).getPayload());
        assertEquals(2, runs.get());
    }

    @Test
    void portInUseIsReportedAsAFatalError() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            PortWatcherDataSourceImpl plugin = plugin(taken.getLocalPort(), "tcp", "text");
            plugin.start();
            assertNotNull(errors.poll(10, TimeUnit.SECONDS));
            Thread.sleep(200);
            assertEquals(PluginStatus.FATAL_ERROR, plugin.getStatus());
        }
    }

    @Test
    void badConfigurationIsRefused() {
        for (String json : new String[] {config(70000, "tcp", "text"),
            "{\"port\":5514,\"dataFormat\":\"text\"}", "{\"port\":5514,\"protocol\":\"udp\"}"}) {
            PortWatcherDataSourceImpl plugin = new PortWatcherDataSourceImpl();
            assertThrows(ConfigurationException.class, () -> plugin.updated("pw1", json), json);
            assertEquals(PluginStatus.FATAL_ERROR, plugin.getStatus());
        }
    }

    @Test
    void lifecycle() throws Exception {
        int first = freePort();
        PortWatcherDataSourceImpl plugin = plugin(first, "tcp", "text");
        assertEquals(PluginStatus.STOPPED, plugin.getStatus());
        plugin.start();
        assertEquals(PluginStatus.RUNNING, plugin.getStatus());
        sendTcp(first, "on the first port\n");
        assertEquals("pw1:on the first port", next());

        // a changed configuration restarts the running plugin on the new port
        int second = freePort();
        plugin.updated("pw1", config(second, "tcp", "text"));
        assertEquals(PluginStatus.RUNNING, plugin.getStatus());
        sendTcp(second, "on the new port\n");
        assertEquals("pw1:on the new port", next());

        // an equal configuration does nothing
        plugin.updated("pw1", config(second, "tcp", "text"));
        sendTcp(second, "still listening\n");
        assertEquals("pw1:still listening", next());

        // a stopped plugin only stores a new configuration
        plugin.stop();
        assertEquals(PluginStatus.STOPPED, plugin.getStatus());
        plugin.updated("pw1", config(first, "tcp", "text"));
        assertEquals(PluginStatus.STOPPED, plugin.getStatus());
        Thread.sleep(300);
        assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), first).close());

        // and listens again once started
        plugin.start();
        sendTcp(first, "back again\n");
        assertEquals("pw1:back again", next());
    }
}
