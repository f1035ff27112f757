package com.belbeno.razor.collector.api.base.impl;

import com.belbeno.razor.collector.api.CloudCommunicationException;
import com.belbeno.razor.collector.api.ISpilloverHandlerCallback;
import com.belbeno.razor.collector.api.data.PayloadType;

/**
 * An internal dynamic proxy for callbacks given to Dataflow SpilloverHandler plugins.
 * A concrete implementation wears two hats: the data flow {@link ISpilloverHandlerCallback} and the {@link ICollectorPluginCallback}
 */
public class SpilloverHandlerCallbackWrapper extends CollectorPluginCallbackWrapper implements ISpilloverHandlerCallback {
	/**
	 * Volatile so the current delegate is visible to spillover threads without locking. It is null
	 * until setDelegate is called.
	 */
	private volatile ISpilloverHandlerCallback delegate;
	
	public void setDelegate(ISpilloverHandlerCallback delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public ISpilloverHandlerCallback delegate() {
		return delegate;
	}
	
    /**
     * Marshal a processed collector payload to send to the cloud
     * @param payload the decompressed, not-yet-encrypted payload to submit, cannot be null and must not be zero bytes in length
     * @param payloadType the type of the payload included in the collector payload, cannot be null
     * @param plaintextRecordCount the plain-text record count that was included in the collector payload prior to encryption, must not be zero or negative
     *
     * @throws com.belbeno.razor.collector.api.CloudCommunicationException if the cloud doesn't work
     */
	@Override
	public void send(byte[] payload, PayloadType payloadType, int seqNum) throws CloudCommunicationException {
		// Same arguments as the aggregator send, but CloudCommunicationException from the delegate
		// propagates to the caller. With no delegate set this throws NullPointerException.
		delegate().send(payload, payloadType, seqNum);
	}
}
