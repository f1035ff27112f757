package com.belbeno.razor.collector.api;

public interface IConfigurationListener {

	/**
	 * Called when a plugin's configuration has been updated.
	 * 
	 * @param plugin
	 */
	public void onUpdated(ICollectorPlugin plugin);

	/**
	 * Reports a failure for the given plugin together with its cause.
	 */
	public void onError(ICollectorPlugin plugin, Throwable t);

}
