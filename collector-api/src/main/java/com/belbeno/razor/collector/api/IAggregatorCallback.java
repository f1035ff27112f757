package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.api.data.PayloadType;

/**
 * send declares no checked exception, unlike ISpilloverHandlerCallback.send and ITransmitter.send.
 */
public interface IAggregatorCallback extends ICollectorPluginCallback {
	/**
	 * Requests that the specified bundle be sent to the server.
	 *
	 * @param bundle the bundle
	 * @param type the payload type of the bundle
	 * @param sequence the sequence number of the bundle
	 */
	void send(byte[] bundle, PayloadType type, int sequence);
}
