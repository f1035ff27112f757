package com.belbeno.razor.collector.protocol;

/**
 * The kind of plugin that a class is.
 *
 */
public enum PluginClass {
	/**
	 * Each constant names one role a plugin instance can fill.
	 */
	AGGREGATOR, CREDENTIALS_STORE, DATA_EXPORT_MANAGER, DATA_EXPORTER, DATA_SOURCE, EVENT_FILTER, SPILLOVER_HANDLER,
	TASK_EXECUTOR, TASK_MANAGER, TRANSMITTER;

}
