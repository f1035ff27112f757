/*
 * Callback through which a task executor looks up credentials by id and reports the outcome of
 * each task. The outcome is either a TaskResults object or an error message tied to the task's
 * definition.
 */
package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.api.data.TaskDefinition;
import com.belbeno.razor.collector.api.data.TaskResults;
import com.belbeno.razor.collector.protocol.Credential;

public interface ITaskExecutorCallback extends ICollectorPluginCallback {

	public Credential lookupCredential(String credentialId);

	public void submitResults(TaskResults results);

	public void submitError(TaskDefinition taskDefinition, String errorMessage);

}
