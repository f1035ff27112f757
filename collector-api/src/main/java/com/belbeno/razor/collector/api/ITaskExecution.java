/*
 * Handle to one executed task that exposes its definition and lets callers cancel it and check
 * whether it was cancelled.
 */
package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.api.data.TaskDefinition;

public interface ITaskExecution {

	public TaskDefinition getTaskDefinition();

	public void cancel();

	public boolean isCancelled();

}
