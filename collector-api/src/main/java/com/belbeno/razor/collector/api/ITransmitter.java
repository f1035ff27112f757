package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.api.data.PayloadType;

/**
 * Each payload carries its type and sequence number, the same triple IAggregatorCallback and
 * ISpilloverHandler use.
 */
public interface ITransmitter extends ICollectorPlugin {

	/**
	 * Sends a payload to the cloud for processing.
	 * @param payload
	 * @param type
	 * @param seqNum
	 * @throws CloudCommunicationException if the payload couldn't be sent
	 */
	public void send(byte[] payload, PayloadType type, int seqNum) throws CloudCommunicationException;

	/**
	 * Sets the callback for this plugin
	 * @param callback
	 */
	void setCallback(ITransmitterCallback callback);

}
