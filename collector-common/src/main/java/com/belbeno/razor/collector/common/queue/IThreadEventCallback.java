package com.belbeno.razor.collector.common.queue;

import com.belbeno.razor.collector.api.Event;

/**
 * Defines a handler for transmitting an event from a thread.
 *
 */
public interface IThreadEventCallback {
	
	/**
	 * Queue an event
	 * 
	 * @param event the event to be queued
	 * @throws InterruptedException if thread was interrupted
	 */
	public void reportEventFromThread(Event event) throws InterruptedException;

}
