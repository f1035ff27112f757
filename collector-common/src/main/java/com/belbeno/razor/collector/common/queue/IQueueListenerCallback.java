package com.belbeno.razor.collector.common.queue;

/**
 * Interface to be implemented to receive queue listener items.
 *
 * @param <T> the parameterized type for the item
 */
public interface IQueueListenerCallback<T> {
	
	/**
	 * Handle the taken queue item based on the implementer's needs
	 * 
	 * @param queueItem item that was taken off of the queue
	 * @throws InterruptedException if thread was interrupted
	 */
	public void handle(T queueItem) throws InterruptedException;

}
