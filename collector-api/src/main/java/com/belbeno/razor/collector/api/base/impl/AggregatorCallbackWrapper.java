package com.belbeno.razor.collector.api.base.impl;

import com.belbeno.razor.collector.api.IAggregatorCallback;
import com.belbeno.razor.collector.api.data.PayloadType;

/**
 * An internal dynamic proxy for callbacks given to Dataflow Aggregator plugins.
 * A concrete implementation wears two hats: the data flow {@link IAggregatorCallback} and the {@link ICollectorPluginCallback}
 */
public class AggregatorCallbackWrapper extends CollectorPluginCallbackWrapper implements IAggregatorCallback {
	/**
	 * Volatile so a delegate set on one thread is seen by plugin threads calling through this
	 * wrapper without further locking.
	 */
	private volatile IAggregatorCallback delegate;

	public void setDelegate(IAggregatorCallback delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public IAggregatorCallback delegate() {
		return delegate;
	}
	
    /**
     * Marshal a processed collector payload to send to the cloud
     * @param payload the decompressed, not-yet-encrypted payload to submit, cannot be null and must not be zero bytes in length
     * @param payloadType the type of the payload included in the collector payload, cannot be null
     * @param plaintextRecordCount the plain-text record count that was included in the collector payload prior to encryption, must not be zero or negative
     */
	@Override
	public void send(byte[] payload, PayloadType payloadType, int sequence) {
		// This has no null guard, unlike reportError. With no delegate set it throws
		// NullPointerException.
		delegate().send(payload, payloadType, sequence);
	}
}
