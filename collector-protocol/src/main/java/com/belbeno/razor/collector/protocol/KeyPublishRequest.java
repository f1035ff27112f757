/*
 * JSON request carrying a public key as bytes, the name of its format, the private key format and
 * a private key configuration string. Jackson builds it through the annotated constructor, which
 * requires all four values and a public key of at least one byte.
 */
package com.belbeno.razor.collector.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * send what keys the collector is suggested to generate
 *
 *
 */
public class KeyPublishRequest {
	private final byte[] publicKey;
	private final String publicKeyFormat;
	private final String privateKeyFormat;
	private final String privateKeyConfig;
	
	@JsonCreator
	public KeyPublishRequest(
		@JsonProperty("publicKey")  byte[] publicKey,
		@JsonProperty("publicKeyFormat") String publicKeyFormat,
		@JsonProperty("privateKeyFormat") String privateKeyFormat,
		@JsonProperty("privateKeyConfig") String privateKeyConfig
	) {
		this.publicKey = checkNotNull(publicKey, "publicKey");
		this.publicKeyFormat = checkNotNull(publicKeyFormat, "publicKeyFormat");
		this.privateKeyFormat = checkNotNull(privateKeyFormat, "privateKeyFormat");
		this.privateKeyConfig = checkNotNull(privateKeyConfig, "privateKeyConfig");
		
		// Runs after the null checks, so a null key fails with NullPointerException and only a
		// zero-length array reaches this IllegalArgumentException.
		checkArgument(publicKey.length > 0, "empty public key");
	}
	
	/**
	 * Returns the same array that was passed to the constructor; no copy is taken on either side.
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}
	
	/**
	 * e.g. "X.509"
	 */
	public String getPublicKeyFormat() {
		return publicKeyFormat;
	}
	
	/**
	 * e.g. PKCS#8
	 */
	public String getPrivateKeyFormat() {
		return privateKeyFormat;
	}
	
	/**
	 * the configuration parameters required to load the private key
	 */
	public String getPrivateKeyConfig() {
		return privateKeyConfig;
	}
}
