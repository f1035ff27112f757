/*
 * Checked exception for a task that fails to run, with an optional cause; it adds nothing beyond
 * Exception.
 */
package com.belbeno.razor.collector.api;

/**
 * Thrown when a task fails to execute.
 */
public class TaskExecutionException extends Exception {

	private static final long serialVersionUID = 2297613490387716051L;

	public TaskExecutionException(String message) {
		super(message);
	}

	public TaskExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
