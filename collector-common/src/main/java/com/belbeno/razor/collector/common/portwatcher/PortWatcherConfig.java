/*
 * An immutable, JSON-bound configuration for a port watcher: Jackson builds it from the "port",
 * "protocol" and "dataFormat" keys through the annotated constructor, and the getters feed
 * PortWatcherConfigValidator and PortWatcherFactory. The constructor stores values as given, so
 * any of the three may be null until validation runs.
 */
package com.belbeno.razor.collector.common.portwatcher;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.belbeno.razor.collector.api.base.AbstractPluginConfiguration;
import com.belbeno.razor.collector.api.data.DataFormat;
import com.belbeno.razor.collector.api.data.IpProtocol;

import java.util.Objects;

public class PortWatcherConfig extends AbstractPluginConfiguration {
	/**
	 * Boxed so that a missing "port" key stays null instead of defaulting to 0.
	 */
	private final Integer port;
	private final IpProtocol protocol;
	private final DataFormat dataFormat;

	@JsonCreator
	public PortWatcherConfig(@JsonProperty("port") Integer port,
			                 @JsonProperty("protocol") IpProtocol protocol,
			                 @JsonProperty("dataFormat") DataFormat dataFormat) {
		this.port = port;
		this.protocol = protocol;
		this.dataFormat = dataFormat;
	}

	/**
	 * @return the port
	 */
	public Integer getPort() {
		return this.port;
	}

	/**
	 * @return the protocol
	 */
	public IpProtocol getProtocol() {
		return this.protocol;
	}

	/**
	 * @return the dataFormat
	 */
	public DataFormat getDataFormat() {
		return this.dataFormat;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal configs always hash alike.
		return Objects.hash(port, protocol, dataFormat);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		// Matches subclasses too, so a subclass instance with the same three values compares
		// equal.
		if (obj instanceof PortWatcherConfig) {
			PortWatcherConfig other = (PortWatcherConfig) obj;
			return Objects.equals(this.port, other.port)
					&& Objects.equals(this.protocol, other.protocol)
					&& Objects.equals(this.dataFormat, other.dataFormat);

		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
	    return MoreObjects.toStringHelper(this)
	            .add("port", port)
	            .add("protocol", protocol)
	            .add("dataFormat", dataFormat)
	            .toString();
	}


}
