/*
 * Payload holder whose payload is a String, used for text events.
 */
package com.belbeno.razor.collector.api;

public class Event extends AbstractPayloadObject<String> {
	public Event(final String dataSourceId, final long time, final String payload) {
		super(dataSourceId, time, payload);
	}
}
