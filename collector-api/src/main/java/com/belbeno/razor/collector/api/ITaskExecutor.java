/*
 * Plugin that runs task definitions once given its callback.
 */
package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.api.data.TaskDefinition;

public interface ITaskExecutor extends ICollectorPlugin {

	/**
	 * Returns an ITaskExecution handle for the started task, and failure to execute is signalled
	 * by TaskExecutionException.
	 */
	public ITaskExecution executeTask(TaskDefinition taskDefinition) throws TaskExecutionException;

	public void setCallback(ITaskExecutorCallback callback);

}
