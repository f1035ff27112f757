/*
 * Carries a failed configuration check as two parts, the property name and the reason, and joins
 * them into the exception message. Keeping both as fields lets callers read either part without
 * parsing the message.
 */
package com.belbeno.razor.collector.api;

/**
 * Thrown when a configuration property is missing or has an invalid value. Checked, and not an
 * IOException.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 4418390652217340815L;

	private final String property;
	private final String reason;

	public ConfigurationException(String property, String reason) {
		// The message is "property: reason", so a null check on "port" with reason "must not be
		// null" reads "port: must not be null".
		super(property + ": " + reason);
		this.property = property;
		this.reason = reason;
	}

	public ConfigurationException(String property, String reason, Throwable cause) {
		super(property + ": " + reason, cause);
		this.property = property;
		this.reason = reason;
	}

	/**
	 * @return the name of the property that is wrong
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * @return why the property is wrong
	 */
	public String getReason() {
		return reason;
	}
}
