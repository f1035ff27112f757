package com.belbeno.razor.collector.api;

/**
 * Adds nothing; filters get only the shared ICollectorPluginCallback methods.
 */
public interface IEventFilterCallback extends ICollectorPluginCallback {
	// no special methods yet
}
