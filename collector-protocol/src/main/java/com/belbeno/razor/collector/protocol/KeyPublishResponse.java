/*
 * Success or failure reply to a key publish: the no-argument constructor builds a success with an
 * empty message, and the string constructor builds a failure carrying that message.
 */
package com.belbeno.razor.collector.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import static com.google.common.base.Preconditions.checkNotNull;

public class KeyPublishResponse {
	private final boolean success;
	private final String message;
	
	public KeyPublishResponse(String failureMessage) {
		this(false, failureMessage);
	}
	
	public KeyPublishResponse() {
		this(true, "");
	}
	
	/**
	 * Only Jackson and the two public constructors reach this; a null message is rejected on every
	 * path, including a failure built with null.
	 */
	@JsonCreator
	private KeyPublishResponse(@JsonProperty("success") boolean success, @JsonProperty("message") String message) {
		checkNotNull(message, "message");
		this.success = success;
		this.message = message;
	}
	
	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

}
