package com.belbeno.razor.common.concurrent;

import com.google.common.base.Preconditions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Joins an input queue to an output queue, counting queued outputs and finished consumer runs.
 * Each completion is reported to the callback.
 */
class Pipeline<K, V> {
	private final BlockingQueue<K> inQueue;
	private final BlockingQueue<V> outQueue;
	private final PipelineCallback<K> callback;

	private final AtomicLong completedCount;
	private final AtomicLong submittedCount;

	public Pipeline(
			final BlockingQueue<K> inQueue,
			final BlockingQueue<V> outQueue,
			final PipelineCallback<K> callback) {
		this.inQueue = Preconditions.checkNotNull(inQueue, "inQueue");
		this.outQueue = Preconditions.checkNotNull(outQueue, "outQueue");
		this.callback = Preconditions.checkNotNull(callback, "callback");

		this.completedCount = new AtomicLong(0);
		this.submittedCount = new AtomicLong(0);
	}

	/**
	 * @return the inQueue
	 */
	BlockingQueue<K> getInQueue() {
		return inQueue;
	}

	/**
	 * @return the outQueue
	 */
	BlockingQueue<V> getOutQueue() {
		return outQueue;
	}

	/**
	 * Inputs not yet taken are discarded and counted nowhere.
	 */
	void drainInQueue() {
		ExecutorUtil.drain(inQueue);
	}

	/**
	 * @return the completedCount
	 */
	public long getCompletedCount() {
		return completedCount.get();
	}

	/**
	 * @return the submittedCount
	 */
	public long getSubmittedCount() {
		return submittedCount.get();
	}

	/**
	 * Take an item from the input end of the pipeline.
	 * 
	 * @return  An item of input.
	 * @throws  InterruptedException  In case of interruption.
	 */
	public K take() throws InterruptedException {
		return inQueue.take();
	}

	/**
	 * Put an item on the output end of the pipeline.
	 * 
	 * @param   value  An output, or <code>null</code> for none.
	 * @throws  InterruptedException  In case of interruption.
	 */
	public void put(final V value) throws InterruptedException {
		// Null outputs are dropped and not counted, so submittedCount counts only outputs actually
		// queued. This blocks while a bounded outQueue is full.
		if (value != null && outQueue != null) {
			outQueue.put(value);
			submittedCount.incrementAndGet();
		}
	}

	public void complete() {
		// The count is updated before the callback runs, so the callback observes the new
		// completedCount.
		completedCount.incrementAndGet();
		callback.reportPipelineCompletion();
	}
}
