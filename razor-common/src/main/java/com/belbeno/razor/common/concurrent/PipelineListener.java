/*
 * Callbacks for an input that timed out or failed with an error.
 */
package com.belbeno.razor.common.concurrent;

public interface PipelineListener<K> {

	void onTimeout(K input);

	void onFailure(K input, Throwable error);
}
