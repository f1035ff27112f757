package com.belbeno.razor.common.concurrent;

/**
 * An exception due to some other error in a pipeline.
 *
 */
public class PipelineFailureException extends RuntimeException {
	private static final long serialVersionUID = -7612578590920807079L;
	
	/**
	 * Unchecked, so pipeline failures can propagate without throws clauses.
	 */
	public PipelineFailureException(final String message) {
		super(message);
	}

	public PipelineFailureException(final Exception cause) {
		super(cause);
	}
}
