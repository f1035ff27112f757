/*
 * Holds one plugin instance entry for JSON mapping: its id, the type name of the plugin to create,
 * its PluginClass, and its configuration as an unparsed JSON string that is passed on to the
 * plugin. The no-argument constructor and setters let a mapper fill it field by field, and nothing
 * is checked, so any field may be null.
 */
package com.belbeno.razor.collector.protocol;

/**
 * One plugin instance that the collector is to run, as listed in a {@link CnCMessage}.
 * 
 * For JSON
 * 
 */
public class CollectorPluginInstance {
	private String id;
	private String pluginType;
	private PluginClass pluginClass;
	private String configuration;

	public CollectorPluginInstance() {
		super();
	}

	/**
	 * the ID of the plugin instance
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * the type of plugin to create, e.g. "DirectoryWatcherDataSource"
	 */
	public String getPluginType() {
		return pluginType;
	}
	public void setPluginType(String pluginType) {
		this.pluginType = pluginType;
	}

	public PluginClass getPluginClass() {
		return pluginClass;
	}
	public void setPluginClass(PluginClass pluginClass) {
		this.pluginClass = pluginClass;
	}

	/**
	 * the JSON configuration handed to the plugin
	 */
	public String getConfiguration() {
		return configuration;
	}
	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}
}
