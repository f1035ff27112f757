/*
 * Plugin contract for looking up a Credential by its id once a callback has been set.
 */
package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.protocol.Credential;

public interface ICredentialsStore extends ICollectorPlugin {

	public void setCallback(ICredentialsStoreCallback callback);

	public Credential getCredential(String credentialId);

}
