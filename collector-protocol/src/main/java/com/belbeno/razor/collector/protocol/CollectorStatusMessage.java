/*
 * Mutable JSON bean that reports the secret key a collector is using, a list of Error entries and
 * a list of plugin statuses. Jackson fills it through the no-argument constructor and setters, and
 * any list that isn't set stays null.
 */
package com.belbeno.razor.collector.protocol;

import java.util.List;

/**
 * for JSON
 *
 */
public class CollectorStatusMessage {
	private String secretKey;

	private List<Error> errors;
	private List<PluginStatusMessage> pluginStatus;
	
	public CollectorStatusMessage() {
		super();
	}

	/**
	 * the secretKey that the collector is currently using
	 */
	public String getSecretKey() {
		return secretKey;
	}
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}


	public List<Error> getErrors() {
		return errors;
	}

	public void setErrors(List<Error> errors) {
		this.errors = errors;
	}


	public List<PluginStatusMessage> getPluginStatus() {
		return pluginStatus;
	}


	public void setPluginStatus(List<PluginStatusMessage> pluginStatus) {
		this.pluginStatus = pluginStatus;
	}
}
