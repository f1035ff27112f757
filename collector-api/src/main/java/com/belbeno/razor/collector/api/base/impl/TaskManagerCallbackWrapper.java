package com.belbeno.razor.collector.api.base.impl;

import com.belbeno.razor.collector.api.ChallengeResponseHttpClient;
import com.belbeno.razor.collector.api.ITaskExecution;
import com.belbeno.razor.collector.api.ITaskManagerCallback;
import com.belbeno.razor.collector.api.TaskExecutionException;
import com.belbeno.razor.collector.api.data.TaskDefinition;

/**
 * An internal dynamic proxy for callbacks given to Dataflow TaskManager plugins.
 * A concrete implementation wears two hats: the data flow {@link ITaskManagerCallback} and the {@link ICollectorPluginCallback}
 */
public class TaskManagerCallbackWrapper extends CollectorPluginCallbackWrapper implements ITaskManagerCallback {
	/**
	 * Volatile so the delegate set by setDelegate is visible to every thread scheduling tasks. It
	 * is null until then.
	 */
	private volatile ITaskManagerCallback delegate;
	
	public void setDelegate(ITaskManagerCallback delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public ITaskManagerCallback delegate() {
		return delegate;
	}
	
    /**
     * Get the HTTP client singleton of the core for accessing the safe-harbor.
     * @return HTTP client, never null
     */
	@Override
	public ChallengeResponseHttpClient getHttpClient() {
		return delegate().getHttpClient();
	}
	
    /**
     * Execute a task and get a task receipt for it.  It will also mark the task receipt as being ready.
     * @param taskExecutorPluginId the plugin ID of the task executor that will handle the task
     * @param taskDefinition the task definition of the task to execute, cannot be null
     * @return task receipt actively executing the task, never null
     * @throws TaskExecutionException if the task cannot be scheduled
     */
	@Override
	public ITaskExecution executeTask(String taskExecutorPluginId, TaskDefinition taskDefinition) throws TaskExecutionException {
		// TaskExecutionException from the delegate propagates unchanged. Calling before
		// setDelegate throws NullPointerException, not TaskExecutionException.
		return delegate().executeTask(taskExecutorPluginId, taskDefinition);
	}
}
