/*
 * Runs a loop that takes each input from the pipeline and wraps it in a task that runs the
 * consumer on the executor. It then reports the resulting PipelineJob, with its submission time,
 * to the callback so the job can be timed. Each task puts any non-null output on the pipeline and
 * counts itself complete in a finally block. Consumer failures go to reportConsumerError and other
 * failures to reportPipelineError. Interruption while taking an input ends the loop.
 */
package com.belbeno.razor.common.concurrent;

import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

class PipelineSubmitter<K, V> implements Runnable {
	private final PipelineConsumer<K, V> consumer;
	private final Pipeline<K, V> pipeline;
	private final ExecutorService executor;
	private final PipelineCallback<K> callback;

	public PipelineSubmitter(
			final PipelineConsumer<K, V> consumer,
			final Pipeline<K, V> pipeline,
			final ExecutorService executor,
			final PipelineCallback<K> callback) {
		this.consumer = Preconditions.checkNotNull(consumer, "consumer");
		this.pipeline = Preconditions.checkNotNull(pipeline, "pipeline");
		this.executor = Preconditions.checkNotNull(executor, "executor");
		this.callback = Preconditions.checkNotNull(callback, "callback");
	}

	@Override
	public void run() {
		try {
			while (true) {
				// Fetch the job from the pipeline.
				K input = pipeline.take();
				try {
					// Submit it to the executor.
					Runnable task = 
							new PipelineConsumerTask<K, V>(input, consumer, pipeline, callback);
					// If submit throws, for example with a RejectedExecutionException, the error
					// goes to reportPipelineError, no job is reported, and the loop moves on to
					// the next input.
					Future<?> future = executor.submit(task);

					// Report its creation.
					PipelineJob<K> job = new PipelineJob<K>(
							input, future, System.currentTimeMillis());
					callback.reportConsumerJob(job);
				} catch (RuntimeException | Error thrown) {
					// Report all errors out.
					callback.reportPipelineError(thrown);
				}
			}
		} catch (InterruptedException ex) {
			return;
		}
	}

	private static final class PipelineConsumerTask<K, V> implements Runnable {
		private final K input;
		private final PipelineConsumer<K, V> consumer;
		private final Pipeline<K, V> pipeline;
		private final PipelineCallback<K> callback;

		public PipelineConsumerTask(
				final K input, 
				final PipelineConsumer<K, V> consumer,
				final Pipeline<K, V> pipeline,
				final PipelineCallback<K> callback) {
			this.input = input;
			this.consumer = consumer;
			this.pipeline = pipeline;
			this.callback = callback;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void run() {
			try {
				V output = consume();
				// Null outputs, including those from a failed or interrupted consume, are skipped
				// by put.
				pipeline.put(output);
			} catch (InterruptedException ex) {
				// Ignore.
			} catch (Exception | Error ex) {
				callback.reportPipelineError(ex);
			} finally {
				// Complete even if there was an exception.
				pipeline.complete();
			}
		}

		private V consume() throws InterruptedException {
			try {
				return consumer.consume(input);
			} catch (InterruptedException ex) {
				// Restore the interrupt status.
				Thread.currentThread().interrupt();
				// Null makes put skip the output, while the finally block in run still counts the
				// task complete.
				return null;
			} catch (Exception | Error ex) {
				callback.reportConsumerError(input, ex);
				return null;
			}
		}
	}
}
