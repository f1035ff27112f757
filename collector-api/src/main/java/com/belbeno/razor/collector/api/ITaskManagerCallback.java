/*
 * Gives a task manager the challenge-signing HTTP client and a way to run a task on the executor
 * named by its id.
 */
package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.api.data.TaskDefinition;

public interface ITaskManagerCallback extends ICollectorPluginCallback {

    public ChallengeResponseHttpClient getHttpClient();

    public ITaskExecution executeTask(String executorId, TaskDefinition taskDef) throws TaskExecutionException;

}
