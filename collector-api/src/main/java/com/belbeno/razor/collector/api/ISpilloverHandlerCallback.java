/*
 * Lets a spillover handler send a payload with its type and sequence number, and failures surface
 * as CloudCommunicationException.
 */
package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.api.data.PayloadType;

public interface ISpilloverHandlerCallback extends ICollectorPluginCallback {
	public void send(byte[] payload, PayloadType type, int seqNum) throws CloudCommunicationException;
}
