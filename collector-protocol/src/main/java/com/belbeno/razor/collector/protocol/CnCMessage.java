/*
 * Mutable bean for the result of a CnC sync, filled by Jackson through the no-argument constructor
 * and setters. It carries the signing key, a log level, three intervals in milliseconds, a bundle
 * catalog, plugin instances and wiring. No setter validates its value, and fields absent from the
 * input keep Java defaults: null for objects and 0 for the longs.
 */
package com.belbeno.razor.collector.protocol;

import java.util.List;

/**
 * The result of a collector CNC sync.
 * 
 * For JSON
 * 
 */
public class CnCMessage {
	private String messageId;
	private String secretKey;
	/**
	 * Stays null when the message carries no level, which is not the same as the DEFAULT constant.
	 */
	private LogLevel logLevel;
	
	
	/**
	 * All three interval fields are primitives, so a missing value reads back as 0 rather than
	 * null, and a reader can't tell an absent value from an explicit 0.
	 */
	private long nextCnCSyncMillis;
	private long collectorHeartbeatFrequencyMillis;
	private long deviceHeartbeatFrequencyMillis;
	
	private BundleCatalogMessage bundleCatalogMessage;
	private List<CollectorPluginInstance> plugins;
	private WiringMessage wiringMessage;

	public CnCMessage() {
		super();
	}
	
	/**
	 * the ID of the data packet that had this data 
	 */
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	/**
	 * The secretKey to use to sign payloads.
	 */
	public String getSecretKey() {
		return secretKey;
	}
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	
	public long getNextCnCSyncMillis() {
		return nextCnCSyncMillis;
	}
	public void setNextCnCSyncMillis(long nextCnCSyncMillis) {
		this.nextCnCSyncMillis = nextCnCSyncMillis;
	}
	
	
	public long getCollectorHeartbeatFrequencyMillis() {
		return collectorHeartbeatFrequencyMillis;
	}
	public void setCollectorHeartbeatFrequencyMillis(long collectorHeartbeatFrequencyMillis) {
		this.collectorHeartbeatFrequencyMillis = collectorHeartbeatFrequencyMillis;
	}
	public long getDeviceHeartbeatFrequencyMillis() {
		return deviceHeartbeatFrequencyMillis;
	}
	public void setDeviceHeartbeatFrequencyMillis(long deviceHeartbeatFrequencyMillis) {
		this.deviceHeartbeatFrequencyMillis = deviceHeartbeatFrequencyMillis;
	}
	
	
	/**
	 * @return information about bundle repository and bundles that need to be downloaded. 
	 */
	public BundleCatalogMessage getBundleCatalogMessage() {
		return bundleCatalogMessage;
	}
	public void setBundleCatalogMessage(BundleCatalogMessage bundleCatalogMessage) {
		this.bundleCatalogMessage = bundleCatalogMessage;
	}
	
	
	public List<CollectorPluginInstance> getPlugins() {
		return plugins;
	}
	/**
	 * The list reference is stored as given, so changes made to that list afterwards are visible
	 * through getPlugins.
	 */
	public void setPlugins(List<CollectorPluginInstance> plugins) {
		this.plugins = plugins;
	}
	
	public WiringMessage getWiringMessage() {
		return wiringMessage;
	}
	public void setWiringMessage(WiringMessage wiringMessage) {
		this.wiringMessage = wiringMessage;
	}
	
	public LogLevel getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
}
