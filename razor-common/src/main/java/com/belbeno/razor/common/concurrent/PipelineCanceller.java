/*
 * Runs a watchdog loop that takes jobs one at a time, in queue order, and waits for each until its
 * timeout, counted in milliseconds from the job's start time, has passed. A job still unfinished
 * at that point is cancelled with interruption and reported as a consumer timeout. Interruption of
 * this loop cancels the job being waited on and ends the loop. A runtime exception or error is
 * reported as a pipeline error and also ends it.
 */
package com.belbeno.razor.common.concurrent;

import com.google.common.base.Preconditions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class PipelineCanceller<K, V> implements Runnable {
	private final BlockingQueue<PipelineJob<K>> jobQueue;
	private final long timeout;
	private final PipelineCallback<K> callback;

	public PipelineCanceller(
			final BlockingQueue<PipelineJob<K>> jobQueue,
			final long timeout,
			final PipelineCallback<K> callback) {
		this.jobQueue = Preconditions.checkNotNull(jobQueue, "jobQueue");
		this.timeout = timeout;
		this.callback = Preconditions.checkNotNull(callback, "callback");

		Preconditions.checkArgument(
				timeout >= 0, "timeout must be non-negative");
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void run() {
		try {
			while (true) {
				PipelineJob<K> job = jobQueue.take();
				waitForJob(job);
			}
		} catch (InterruptedException ex) {
			// Interruption is the stop signal, so jobs still queued are left unwatched.
			return;
		} catch (RuntimeException | Error ex) {
			callback.reportPipelineError(ex);
			return;
		}
	}

	private void waitForJob(final PipelineJob<K> job) throws InterruptedException {
		K input = job.getInput();
		Future<?> future = job.getFuture();
		long startTime = job.getStartTime();
		// Example: with a timeout of 5000 and a job that started 3000 ms ago, the wait is 2000 ms;
		// if it started 7000 ms ago, the result clamps to 0 and get does not wait.
		long waitMillis = Math.max(
				0, this.timeout - (System.currentTimeMillis() - startTime));
		try {
			future.get(waitMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			// Cancel and throw.
			ExecutorUtil.cancel(future);
			throw ex;
		} catch (TimeoutException ex) {
			// Cancel and continue.
			ExecutorUtil.cancel(future);
			// Failures thrown by the task itself land in the last catch below and are ignored
			// here.
			callback.reportConsumerTimeout(input);
		} catch (Exception | Error ex) {
			// Ignore; the task reports its own failures.
		}
	}
}
