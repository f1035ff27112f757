package com.belbeno.razor.collector.common.queue;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocking Queue listener template
 * 
 * @param <T> The parameterized type of the queue content
 *
 */
public final class QueueListener<T> implements Runnable {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(QueueListener.class);
	
	private final BlockingQueue<T> queue;
	private final IQueueListenerCallback<T> callback;
	private Thread thisThread;
	
	/**
	 * QueueListener constructor - doesn't spin up the thread
	 * To configure ordering (FIFO or FILO), implement a custom BlockingQueue
	 * 
	 * @param queue the queue to monitor for content (callback will be 
	 * 				triggered immediately upon enqueueing)
	 * @param callback callback to be fired when queue item is available
	 */
	public QueueListener(BlockingQueue<T> queue, IQueueListenerCallback<T> callback) {
		this.queue = checkNotNull(queue, "queue");
		this.callback = checkNotNull(callback, "callback");
	}

	/**
	 * Take queue items and hand them to the callback until the thread is interrupted
	 */
	@Override
	public void run() {
		
		// Captured here rather than in the constructor so that it names the thread actually
		// running the loop.
		thisThread = Thread.currentThread();
		LOGGER.info(formatThreadLog("Starting queue listener ..."));
		
		try {
			// Checked each pass so an interrupt that arrives while the callback is running, and is
			// not thrown, still stops the loop.
			while (!thisThread.isInterrupted()) {
				
				// take blocks until an item is available. A runtime exception from the callback is
				// not caught and ends the listener.
				callback.handle(queue.take());
			}
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the flag, so it is set again for code further
			// up the thread.
			thisThread.interrupt();
		}
	}
	
	private String formatThreadLog(String message) {
		// Only valid after run has set thisThread.
		return String.format("[%s] %s", thisThread.getName(), message);
	}
}
