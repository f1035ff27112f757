/*
 * Event whose payload is a byte array, with all arguments passed straight to the base constructor.
 */
package com.belbeno.razor.collector.api;

public class BinaryEvent extends AbstractPayloadObject<byte[]> {
	public BinaryEvent(final String dataSourceId, final long time, final byte[] payload) {
		super(dataSourceId, time, payload);
	}
}
