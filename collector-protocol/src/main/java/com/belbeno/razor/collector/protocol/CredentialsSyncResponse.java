package com.belbeno.razor.collector.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * result of a sync credentials request
 * 
 *
 */
public class CredentialsSyncResponse {
	private final Set<EncryptedCredential> credentials;
	private final Map<String, String> pluginMapping;
	
	@JsonCreator
	public CredentialsSyncResponse(
		@JsonProperty("credentials") Set<EncryptedCredential> credentials,
		@JsonProperty("pluginMapping") Map<String, String> pluginMapping
	) {
		// ImmutableSet.copyOf drops duplicates by EncryptedCredential.equals and rejects null
		// elements.
		this.credentials = ImmutableSet.copyOf(checkNotNull(credentials, "credentials"));
		// A missing mapping becomes an empty map, whereas missing credentials are rejected; both
		// results are read-only.
		this.pluginMapping = (pluginMapping == null) ? Collections.<String, String>emptyMap() : ImmutableMap.copyOf(pluginMapping);
	}
	
	/**
	 * @return all (encrypted) credentials that are applicable to the calling pluginId
	 */
	public Set<EncryptedCredential> getCredentials() {
		return credentials;
	}
	
	/**
	 * @return if this map is not empty it also contains all the credentialIds associated with other pluginIds, which indicates the returned credentials can be shared with those other plugins
	 */
	public Map<String, String> getPluginMapping() {
		return pluginMapping;
	}
}
