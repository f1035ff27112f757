/*
 * Callback that gives a credentials store a challenge-signing HTTP client and a way to report
 * credential changes.
 */
package com.belbeno.razor.collector.api;

public interface ICredentialsStoreCallback extends ICollectorPluginCallback {

	public ChallengeResponseHttpClient getHttpClient();

	public void reportCredentialChange(String plugin, String json);

}
