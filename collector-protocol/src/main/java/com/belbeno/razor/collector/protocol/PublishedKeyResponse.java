/*
 * JSON response carrying published key data: public key bytes, format names and a private key
 * configuration string, all required. Unlike KeyPublishRequest, the constructor copies the key
 * array and accepts an empty one.
 */
package com.belbeno.razor.collector.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import static com.google.common.base.Preconditions.checkNotNull;

public class PublishedKeyResponse {
	private final byte[] publicKey;
	private final String publicKeyFormat;
	private final String privateKeyFormat;
	private final String privateKeyConfig;
	
	@JsonCreator
	public PublishedKeyResponse(
		@JsonProperty("publicKey")  byte[] publicKey,
		@JsonProperty("publicKeyFormat") String publicKeyFormat,
		@JsonProperty("privateKeyFormat") String privateKeyFormat,
		@JsonProperty("privateKeyConfig") String privateKeyConfig
	) {
		// keep a copy of the caller's key bytes
		this.publicKey = checkNotNull(publicKey, "publicKey").clone();
		this.publicKeyFormat = checkNotNull(publicKeyFormat, "publicKeyFormat");
		this.privateKeyFormat = checkNotNull(privateKeyFormat, "privateKeyFormat");
		this.privateKeyConfig = checkNotNull(privateKeyConfig, "privateKeyConfig");
	}
	
	public byte[] getPublicKey() {
		// Returns the stored copy itself rather than a fresh clone, so a caller that modifies the
		// returned array changes what later calls see.
		return publicKey;
	}
	public String getPublicKeyFormat() {
		return publicKeyFormat;
	}
	public String getPrivateKeyFormat() {
		return privateKeyFormat;
	}
	public String getPrivateKeyConfig() {
		return privateKeyConfig;
	}
}
