package com.belbeno.razor.collector.protocol;

/**
 * The status of a plugin; FATAL_ERROR indicates that the plugin cannot be restarted
 *
 */
public enum PluginStatus {
	RUNNING,
	FATAL_ERROR,
	STOPPED
}
