/*
 * Holds a data source id, a long time value and a typed payload in final fields, and subclasses
 * fix the payload type. The payload reference is stored and returned as given, so a byte array
 * stays shared with the caller.
 */
package com.belbeno.razor.collector.api;

/**
 * The constructor is package-private, so only classes in this package, such as the event
 * subclasses, can create instances.
 */
public class AbstractPayloadObject<T> {

	// ---------- Private Variables -----------------

	private final String dataSourceId;
	private final long time;
	private final T payload;

	// ---------- Constructor -----------------

	AbstractPayloadObject(final String dataSourceId, final long time, final T payload) {
		this.dataSourceId = dataSourceId;
		this.time = time;
		this.payload = payload;
    }

	// ---------- Getters -----------------

	public String getDataSourceId() {
		return this.dataSourceId;
	}

	public long getTime() {
		return this.time;
	}

	public T getPayload() {
		return this.payload;
	}

}
