package com.belbeno.razor.collector.api.base.impl;

import com.belbeno.razor.collector.api.ITaskExecutorCallback;
import com.belbeno.razor.collector.api.data.TaskDefinition;
import com.belbeno.razor.collector.api.data.TaskResults;
import com.belbeno.razor.collector.protocol.Credential;

/**
 * An internal dynamic proxy for callbacks given to Dataflow TaskExecutor plugins.
 * A concrete implementation wears two hats: the data flow {@link ITaskExecutorCallback} and the {@link ICollectorPluginCallback}
 */
public class TaskExecutorCallbackWrapper extends CollectorPluginCallbackWrapper implements ITaskExecutorCallback {
	/**
	 * setDelegate may replace the target while tasks run. Each call uses whichever delegate is set
	 * at that moment.
	 */
	private volatile ITaskExecutorCallback delegate;

	public void setDelegate(ITaskExecutorCallback delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public ITaskExecutorCallback delegate() {
		return delegate;
	}
	
    /**
     * Retrieve a previously stored credential by name
     * @param credentialName the name of the credential to find and load, cannot be null or empty
     * @return underlying credential or null if not found
     */
	@Override
	public Credential lookupCredential(String credentialName) {
		// Null here means the credential was not found. An unset delegate throws
		// NullPointerException instead.
		return delegate().lookupCredential(credentialName);
	}

    /**
     * Submit the result of a task that has completed to some other plugin for processing.
     * @param results the result of a task that has been completed, cannot be null
     */
	@Override
	public void submitResults(TaskResults results) {
		delegate().submitResults(results);
	}

    /**
     * Submit an error from a task that has completed to some other plugin for processing, and not a {@link TaskResults}
     * @param definition the task definition that caused the error
     * @param error a description of the error that occurred, cannot be null or empty
     */
	@Override
	public void submitError(TaskDefinition definition, String error) {
		// submitResults and submitError are forwarded without checks, so argument validation is
		// left to the delegate.
		delegate().submitError(definition, error);
	}
}
