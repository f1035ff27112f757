/*
 * Sink for pipeline events: new jobs, consumer timeouts and failures, pipeline errors, and task
 * completions.
 */
package com.belbeno.razor.common.concurrent;

interface PipelineCallback<K> {

	void reportConsumerTimeout(K input);

	void reportConsumerError(K input, Throwable error);

	void reportConsumerJob(PipelineJob<K> jobInfo);

	void reportPipelineError(Throwable error);

	void reportPipelineCompletion();
}
