/*
 * Builds a PortWatcher from either a validated config or explicit parts. The config path picks a
 * message handler from the data format and protocol, then hands off to the protocol-based
 * overload, which picks the TCP or UDP watcher class.
 */
package com.belbeno.razor.collector.common.portwatcher;

import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.api.base.AbstractDataSource;
import com.belbeno.razor.collector.api.base.AbstractPluginConfiguration;
import com.belbeno.razor.collector.api.data.DataFormat;
import com.belbeno.razor.collector.api.data.IpProtocol;
import com.belbeno.razor.collector.common.handlers.AbstractMessageHandler;
import com.belbeno.razor.collector.common.handlers.MessageHandlers;
import com.belbeno.razor.collector.common.handlers.TcpMessageHandler;
import com.belbeno.razor.collector.common.handlers.UdpMessageHandler;
import com.belbeno.razor.collector.common.handlers.impl.BinaryEventMessageHandler;
import com.belbeno.razor.collector.common.handlers.impl.ScannerBasedEventMessageHandler;
import com.belbeno.razor.collector.common.portwatcher.impl.TcpPortWatcher;
import com.belbeno.razor.collector.common.portwatcher.impl.UdpPortWatcher;

public final class PortWatcherFactory {

	private PortWatcherFactory() {
	}

	public static PortWatcher createPortWatcher(PortWatcherConfig config, String dataSourceId,
			IDataSourceCallback callback, AbstractDataSource<PortWatcherConfig> plugin) {
		final IpProtocol ipProtocol = config.getProtocol();
		final Integer port = config.getPort();
		final DataFormat dataFormat = config.getDataFormat();

		final AbstractMessageHandler messageHandler;
		// A null dataFormat throws NullPointerException here before any case is tested.
		switch (dataFormat) {
		case BINARY:
			messageHandler = new BinaryEventMessageHandler();
			break;
		// For TEXT, TCP gets a line-based handler, since a stream has no message boundaries, while
		// UDP gets a plain text handler, each datagram being one message.
		case TEXT:
			if (ipProtocol == IpProtocol.TCP) {
				messageHandler = MessageHandlers.newLineBasedEventMessageHandler();
			} else {
				messageHandler = MessageHandlers.newTextEventMessageHandler();
			}
			break;
		// For LOG_RHYTHM, TCP splits the stream on newline characters and UDP reuses the same text
		// handler as TEXT.
		case LOG_RHYTHM:
			if (ipProtocol == IpProtocol.TCP) {
				messageHandler = new ScannerBasedEventMessageHandler("\n");
			} else {
				messageHandler = MessageHandlers.newTextEventMessageHandler();
			}
			break;
		default:
			throw new IllegalStateException("Invalid data format specified in configuration - " + dataFormat);
		}

		// The Integer port is unboxed here, so a null port throws NullPointerException.
		return createPortWatcher(ipProtocol, port, messageHandler, dataSourceId, callback, plugin);
	}
	
	/**
	 * The handler type is not checked against the protocol; each watcher constructor takes its own
	 * handler type, so the passed AbstractMessageHandler must be acceptable to both.
	 */
	public static <C extends AbstractPluginConfiguration> PortWatcher createPortWatcher(
			IpProtocol ipProtocol, int port, AbstractMessageHandler messageHandler,
			String dataSourceId, IDataSourceCallback callback, AbstractDataSource<C> plugin) {
		switch (ipProtocol) {
		case TCP:
			return new TcpPortWatcher<C>(dataSourceId, port, callback, plugin, messageHandler);
		case UDP:
			return new UdpPortWatcher<C>(dataSourceId, port, callback, plugin, messageHandler);

		default:
			throw new IllegalStateException("Invalid ipProtocol specified in configuration - " + ipProtocol);
		}
	}

	/**
	 * Takes a TcpMessageHandler directly, skipping the data-format mapping, for callers that build
	 * their own handler.
	 */
	public static <C extends AbstractPluginConfiguration> PortWatcher createTcpPortWatcher(
			int port, TcpMessageHandler messageHandler,
			String dataSourceId, IDataSourceCallback callback, AbstractDataSource<C> plugin) {
	    return new TcpPortWatcher<C>(dataSourceId, port, callback, plugin, messageHandler);
	}

	public static <C extends AbstractPluginConfiguration> PortWatcher createUdpPortWatcher(
			int port, UdpMessageHandler messageHandler,
			String dataSourceId, IDataSourceCallback callback, AbstractDataSource<C> plugin) {
	    return new UdpPortWatcher<C>(dataSourceId, port, callback, plugin, messageHandler);
	}

}
