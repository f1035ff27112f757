/*
 * Plugin that accepts task outcomes, either as results or as an error message tied to a task
 * definition. These are the same two calls that ITaskExecutorCallback offers.
 */
package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.api.data.TaskDefinition;
import com.belbeno.razor.collector.api.data.TaskResults;

public interface ITaskManager extends ICollectorPlugin {

    public void submitResults(TaskResults results);

    public void submitError(TaskDefinition taskDefinition, String errorMessage);

    public void setCallback(ITaskManagerCallback callback);
}
