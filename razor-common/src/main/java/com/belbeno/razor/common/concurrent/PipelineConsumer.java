package com.belbeno.razor.common.concurrent;

/**
 * A consumer for a pipeline.
 * 
 * @param <K> Input type
 * @param <V> Output type
 */
public interface PipelineConsumer<K, V> {

	/**
	 * Do some work with the given input.
	 * 
	 * @param  input  The input for the job.
	 * @return The output for the job.
	 * @throws Exception To indicate failure.
	 */
	V consume(final K input) throws Exception;
}
