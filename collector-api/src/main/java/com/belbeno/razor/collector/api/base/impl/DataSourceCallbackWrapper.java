package com.belbeno.razor.collector.api.base.impl;

import com.belbeno.razor.collector.api.BinaryEvent;
import com.belbeno.razor.collector.api.Blob;
import com.belbeno.razor.collector.api.Event;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.protocol.Credential;

/**
 * An internal dynamic proxy for callbacks given to Dataflow Datasource plugins.
 * A concrete implementation wears two hats: the data flow {@link IDataSourceCallback} and the {@link ICollectorPluginCallback}
 */
public class DataSourceCallbackWrapper extends CollectorPluginCallbackWrapper implements IDataSourceCallback {
	/**
	 * Volatile so a delegate swapped in by setDelegate is visible to producer threads without
	 * locking.
	 */
	private volatile IDataSourceCallback delegate;
	
	public void setDelegate(IDataSourceCallback delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public IDataSourceCallback delegate() {
		return delegate;
	}

    /**
     * Put an {@link Event} onto the internal event collection queue.
     * @param event event to be put on to the queue, not null.
     * @throws java.lang.InterruptedException if the current thread is interrupted while waiting for room on the
     *                        queue.
     */
	@Override
	public void put(Event event) throws InterruptedException {
		// None of these forwards has a null guard. Calling before setDelegate throws
		// NullPointerException, not InterruptedException, so callers waiting on interrupts alone
		// will not see it.
		delegate().put(event);
	}

    /**
     * Put a {@link BinaryEvent} onto the internal event collection queue.
     * @param binaryEvent event to be put on to the queue, not null.
     * @throws java.lang.InterruptedException if the current thread is interrupted while waiting for room on the
     *                        queue.
     */
	@Override
	public void put(BinaryEvent binaryEvent) throws InterruptedException {
		delegate().put(binaryEvent);
	}

    /**
     * Put a {@link Blob} onto the internal event collection queue.
     * @param blob blob to be put on to the queue, not null.
     * @throws java.lang.InterruptedException if the current thread is interrupted while waiting for room on the
     *                        queue.
     */
	@Override
	public void put(Blob blob) throws InterruptedException {
		delegate().put(blob);
	}

    /**
     * Force a flush of events currently in the internal queue to be picked up immediately.
     */
	@Override
	public void flush() {
		// The flush goes straight to the current delegate. If the delegate is replaced, events
		// queued in the old one are not flushed through this call.
		delegate().flush();
    }

    /**
     * Retrieve a previously stored credential by name
     * @param credentialName the name of the credential to find and load, cannot be null or empty
     * @return underlying credential or null if not found
     */
	@Override
	public Credential lookupCredential(String credentialName) {
		// A null return means the credential was not found, not that the delegate is missing. A
		// missing delegate throws instead.
		return delegate().lookupCredential(credentialName);
	}

    /**
     * Records a run of this plugin.  This may be used to prevent complex state such as last event/batch/etc processed
     * by keeping track of the internal state when a particular run was reported.  If not reported, the last event,
     * batch and time will reference the last time anything was reported up from this collector.  If never reported,
     * some kind of baseline event is assumed, either start of time or a zeroed out value.
     *
     * Note: not all services support this.  Please consult the documentation for this service to understand the
     * specific behavior for this service.
     */
	@Override
	public void reportRun() {
		delegate().reportRun();
	}
}
