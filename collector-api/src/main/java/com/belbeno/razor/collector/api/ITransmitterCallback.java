/*
 * Callback for a transmitter's exchange with the cloud: first request a handshake, then
 * acknowledge with the TransmissionResponse that the handshake returned.
 */
package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.api.data.TransmissionRequest;
import com.belbeno.razor.collector.api.data.TransmissionResponse;

public interface ITransmitterCallback extends ICollectorPluginCallback {
	public TransmissionResponse requestTransmissionHandshake(TransmissionRequest request) throws CloudCommunicationException;
	/**
	 * Returns a boolean, and, like the handshake, may throw CloudCommunicationException.
	 */
	public boolean acknowledgeTransmission(TransmissionResponse response)  throws CloudCommunicationException;
}
