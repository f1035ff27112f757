/*
 * Holds, in final fields, one input, the Future of the task submitted for it, and the wall-clock
 * millisecond time of submission. PipelineCanceller reads all three to work out how much of its
 * timeout each job has left.
 */
package com.belbeno.razor.common.concurrent;

import com.google.common.base.Preconditions;

import java.util.concurrent.Future;

class PipelineJob<K> {
	private final K input;
	private final Future<?> future;
	private final long startTime;

	public PipelineJob(
			final K input,
			final Future<?> future,
			final long startTime) {
		// Input may be null; only the future is null-checked.
		this.input = input;
		this.future = Preconditions.checkNotNull(future, "future");
		this.startTime = startTime;

		Preconditions.checkArgument(
				startTime >= 0, "startTime must be non-negative");
	}

	/**
	 * @return the input
	 */
	public K getInput() {
		return input;
	}

	/**
	 * @return the future
	 */
	public Future<?> getFuture() {
		return future;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}
}
