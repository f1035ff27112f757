package com.belbeno.razor.collector.api.base.impl;

import com.belbeno.razor.collector.api.ChallengeResponseHttpClient;
import com.belbeno.razor.collector.api.ICredentialsStoreCallback;

/**
 * An internal dynamic proxy for callbacks given to Dataflow CredentialsStore plugins.
 * A concrete implementation wears two hats: the data flow {@link ICredentialsStoreCallback} and the {@link ICollectorPluginCallback}
 */
public class CredentialsStoreCallbackWrapper extends CollectorPluginCallbackWrapper implements ICredentialsStoreCallback {
	/**
	 * Volatile so a swap through setDelegate is visible to plugin threads without locking. It is
	 * null until first set.
	 */
	private volatile ICredentialsStoreCallback delegate;
	
	public void setDelegate(ICredentialsStoreCallback delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public ICredentialsStoreCallback delegate() {
		return delegate;
	}
	
    /**
     * Get the HTTP client singleton of the core for accessing the safe-harbor.
     * @return HTTP client, never null
     */
	@Override
	public ChallengeResponseHttpClient getHttpClient() {
		// Forwarded unchecked, so a call before setDelegate throws NullPointerException instead of
		// returning null.
		return delegate().getHttpClient();
	}

    /**
     * Report that a credential has been updated remotely and needs to be reloaded
     * @param pluginId the ID of the plugin the credential belongs to
     * @param credentialId the remote ID of the credential
     */
	@Override
	public void reportCredentialChange(String pluginId, String credentialId) {
		delegate().reportCredentialChange(pluginId, credentialId);
	}
}
