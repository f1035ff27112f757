/*
 * Keeps a replaceable IDataExporterCallback in a volatile field and exposes it through delegate(),
 * which the base wrapper's shared plugin callbacks forward to.
 */
package com.belbeno.razor.collector.api.base.impl;

import com.belbeno.razor.collector.api.IDataExporterCallback;

public class DataExporterCallbackWrapper extends CollectorPluginCallbackWrapper implements IDataExporterCallback {
	private volatile IDataExporterCallback delegate;
	
	public void setDelegate(IDataExporterCallback delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public IDataExporterCallback delegate() {
		return delegate;
	}
}
