package com.belbeno.razor.collector.api.base.impl;

import com.belbeno.razor.collector.api.CloudCommunicationException;
import com.belbeno.razor.collector.api.ITransmitterCallback;
import com.belbeno.razor.collector.api.data.TransmissionRequest;
import com.belbeno.razor.collector.api.data.TransmissionResponse;

/**
 * An internal dynamic proxy for callbacks given to Dataflow Transmitter plugins.
 * A concrete implementation wears two hats: the data flow {@link com.belbeno.razor.collector.api.ITransmitterCallback} and the {@link com.belbeno.razor.collector.api.ICollectorPluginCallback}
 */
public class TransmitterCallbackWrapper extends CollectorPluginCallbackWrapper implements ITransmitterCallback {

	/**
	 * Volatile so a swapped delegate is visible to transmitter threads without locking. It is null
	 * until setDelegate is called.
	 */
	private volatile ITransmitterCallback delegate;
	
	public void setDelegate(ITransmitterCallback delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public ITransmitterCallback delegate() {
		return delegate;
	}

    /**
     * Ask the cloud to set up a transmission object returning a bunch of useful pieces of data to fill in. There
     * are no restrictions or requirements on the transmission type at this point.
     * @param transmissionRequest a non-null request to set up a transmission and reserve some storage and time for it.
     * @return transmission response to build the sub-URLs from, never null
     * @throws com.belbeno.razor.collector.api.CloudCommunicationException if the cloud doesn't work
     */
	@Override
	public TransmissionResponse requestTransmissionHandshake(TransmissionRequest transmissionRequest) throws CloudCommunicationException {
		// The handshake and the acknowledgement forward directly. CloudCommunicationException from
		// the delegate reaches the caller unchanged.
		return delegate().requestTransmissionHandshake(transmissionRequest);
	}

    /**
     * Tell the cloud that you are done marshalling all of the pieces and that you are done with the
     * transmission.
     * @param chunk a non-null transmission response to acknowledge
     * @return true if acknowledged and false if it wasn't
     * @throws com.belbeno.razor.collector.api.CloudCommunicationException if the cloud doesn't work
     */
	@Override
	public boolean acknowledgeTransmission(TransmissionResponse chunk) throws CloudCommunicationException {
		// False means the cloud did not acknowledge. An unset delegate throws NullPointerException
		// instead of returning false.
		return delegate().acknowledgeTransmission(chunk);
	}

}
