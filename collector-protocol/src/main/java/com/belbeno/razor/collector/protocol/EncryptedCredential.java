/*
 * Carries a credential's id, display name, login and secret type from the server, without the
 * secret itself. Jackson builds it through the annotated constructor, which throws
 * NullPointerException on a null id or type, while name and login may be null. Instances cannot
 * change after construction and compare by all four fields, so they work as set members.
 */
package com.belbeno.razor.collector.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A credential as the server sends it, before its secret is decrypted into a {@link Credential}.
 * 
 * For JSON
 * 
 */
public class EncryptedCredential {
	/**
	 * What the secret of a credential is.
	 */
	public enum CredentialType {PASSWORD, ASYMMETRIC_KEYS};

	private final String id;
	private final String name;
	private final String login;
	private final CredentialType type;

	@JsonCreator
	public EncryptedCredential(
		@JsonProperty("id") String id,
		@JsonProperty("name") String name,
		@JsonProperty("login") String login,
		@JsonProperty("type") CredentialType type
	) {
		this.id = checkNotNull(id, "id");
		this.name = name;
		this.login = login;
		this.type = checkNotNull(type, "type");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the login, which may be "DOMAIN\\user"
	 */
	public String getLogin() {
		return login;
	}

	public CredentialType getType() {
		return type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, login, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof EncryptedCredential) {
			EncryptedCredential other = (EncryptedCredential)obj;
			// id and type are never null after construction, so only name and login need a
			// null-aware comparison, and == is enough for the enum type.
			return id.equals(other.id) && Objects.equals(name, other.name)
				&& Objects.equals(login, other.login) && type == other.type;
		}
		return false;
	}
}
