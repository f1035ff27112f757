/*
 * Checked exception for failed cloud communication. Its four constructors match those of Exception
 * and pass their arguments through unchanged.
 */
package com.belbeno.razor.collector.api;

public class CloudCommunicationException extends Exception {

	/**
	 * Fixed serialization id, so serialized instances of this class stay compatible.
	 */
	private static final long serialVersionUID = -8327059212367492700L;

	public CloudCommunicationException() {
		super();
	}

	public CloudCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CloudCommunicationException(String message) {
		super(message);
	}

	public CloudCommunicationException(Throwable cause) {
		super(cause);
	}
}
