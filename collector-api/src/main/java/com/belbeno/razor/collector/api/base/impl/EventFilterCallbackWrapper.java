package com.belbeno.razor.collector.api.base.impl;

import com.belbeno.razor.collector.api.ICollectorPluginCallback;
import com.belbeno.razor.collector.api.IEventFilterCallback;

/**
 * An internal dynamic proxy for callbacks given to Dataflow EventFilter plugins.
 * A concrete implementation wears two hats: the data flow {@link IEventFilterCallback} and the {@link ICollectorPluginCallback}
 */
public class EventFilterCallbackWrapper extends CollectorPluginCallbackWrapper implements IEventFilterCallback {
	private volatile IEventFilterCallback delegate;

	public void setDelegate(IEventFilterCallback delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Declared as the base type, so this wrapper forwards only the inherited base callbacks.
	 */
	@Override
	public ICollectorPluginCallback delegate() {
		return delegate;
	}
}
