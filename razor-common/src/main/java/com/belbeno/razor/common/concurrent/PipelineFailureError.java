package com.belbeno.razor.common.concurrent;

/**
 * An error due to some other error in a pipeline.
 *
 */
public class PipelineFailureError extends Error {
	private static final long serialVersionUID = 2524579131569435500L;

	/**
	 * Wraps an Error raised elsewhere in a pipeline, keeping it as cause.
	 */
	public PipelineFailureError(final Error cause) {
		super(cause);
	}
}
