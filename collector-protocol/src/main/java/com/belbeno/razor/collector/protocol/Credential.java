/*
 * Pairs an EncryptedCredential with its decrypted secret, which is either a password or a key pair
 * depending on the credential's type. Each constructor accepts only its matching type, stores that
 * secret and leaves the other field null. The typed getters check the type again before returning,
 * while id, name, login and equality all come from the wrapped encrypted credential.
 */
package com.belbeno.razor.collector.protocol;

import com.belbeno.razor.collector.protocol.EncryptedCredential.CredentialType;

import java.security.KeyPair;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * A Credential is either a password or a keyPair;
 *
 */
public class Credential {
	private final EncryptedCredential encrypted;
	private final String password;
	private final KeyPair keyPair;
	
	public Credential(EncryptedCredential encrypted, String password) {
		// A type mismatch throws IllegalArgumentException before any field is stored.
		checkArgument(encrypted.getType() == CredentialType.PASSWORD, "credential is not a password");
		this.encrypted = checkNotNull(encrypted, "credential");
		this.password = checkNotNull(password, "password");
		this.keyPair = null;
	}
	
	public Credential(EncryptedCredential encrypted, KeyPair keyPair) {
		checkArgument(encrypted.getType() == CredentialType.ASYMMETRIC_KEYS, "credential is not a keyPair");
		this.encrypted = checkNotNull(encrypted, "credential");
		this.keyPair = checkNotNull(keyPair, "keyPair");
		this.password = null;
	}
	
	public String getId() {
		return encrypted.getId();
	}
	
	public String getName() {
		return encrypted.getName();
	}
	
	public String getLogin() {
		return encrypted.getLogin();
	}
	
	public CredentialType getType() {
		return encrypted.getType();
	}
	
	public KeyPair getKeyPair() {
		// Calling this on a PASSWORD credential throws IllegalStateException instead of returning
		// the null field.
		checkState(encrypted.getType() == CredentialType.ASYMMETRIC_KEYS, "credential is not a keyPair");
		return keyPair;
	}
	
	public String getPassword() {
		checkState(encrypted.getType() == CredentialType.PASSWORD, "credential is not a password");
		return password;
	}
	
	@Override
	public int hashCode() {
		// Equality and hash use only the encrypted part, so two instances that wrap equal
		// encrypted credentials are equal even if their secrets differ.
		return encrypted.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof Credential) {
			Credential other = (Credential)obj;
			return encrypted.equals(other.encrypted);
		}
		return false;
	}
}
