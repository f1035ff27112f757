package com.belbeno.razor.collector.protocol;

import java.util.List;

/**
 * Represents the state that a plugin is in and any messages that are relevant to that.
 * 
 * for JSON
 * 
 *
 */
public class PluginStatusMessage {
	private String pluginId;
	private PluginStatus status;
	private List<Error> errors;

	// the last time the plugin did anything
	private Long lastEventTime;
	// the last time the plugin could run
	private Long lastRunTime;
	// the last time the plugin was started
	private Long lastStartTime;
	// the last wiring instruction version applied to this instance
	private Integer configurationVersion;
	
	/**
	 * Filled through setters for JSON. The time and version fields are boxed, so null marks a
	 * value that was not sent, which is distinct from 0. The errors list is stored without
	 * copying.
	 */
	public PluginStatusMessage() {
		super();
	}
	
	/**
	 * the ID of the plugin this status is about
	 */
	public String getPluginId() {
		return pluginId;
	}
	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}
	
	public PluginStatus getStatus() {
		return status;
	}
	public void setStatus(PluginStatus status) {
		this.status = status;
	}
	
	public List<Error> getErrors() {
		return errors;
	}
	public void setErrors(List<Error> errors) {
		this.errors = errors;
	}
	
	public Long getLastEventTime() {
		return lastEventTime;
	}
	public void setLastEventTime(Long lastEventTime) {
		this.lastEventTime = lastEventTime;
	}
	
	public Long getLastRunTime() {
		return lastRunTime;
	}
	public void setLastRunTime(Long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}
	
	public Long getLastStartTime() {
		return lastStartTime;
	}
	public void setLastStartTime(Long lastStartTime) {
		this.lastStartTime = lastStartTime;
	}
	
	public Integer getConfigurationVersion() {
		return configurationVersion;
	}
	public void setConfigurationVersion(Integer configurationVersion) {
		this.configurationVersion = configurationVersion;
	}

}
