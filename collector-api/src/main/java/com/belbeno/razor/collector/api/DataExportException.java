/*
 * Checked exception for a failed data export, with an optional cause; it adds nothing beyond
 * Exception.
 */
package com.belbeno.razor.collector.api;

/**
 * Thrown when a data export fails.
 */
public class DataExportException extends Exception {

	private static final long serialVersionUID = -4730221904812716240L;

	public DataExportException(String message) {
		super(message);
	}

	public DataExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
