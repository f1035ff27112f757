/*
 * Holds the identifier of the credential used to reach a file share, with value equality and a
 * readable string form.
 */
package com.belbeno.razor.collector.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

public class FileShareConfig {

    private final String credentialId;

    /**
     * Jackson builds instances through this constructor from the credentialId JSON property.
     */
    @JsonCreator
    public FileShareConfig(@JsonProperty("credentialId") String credentialId) {
        this.credentialId = credentialId;
    }

    public String getCredentialId() {
        return credentialId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(credentialId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof FileShareConfig) {
            FileShareConfig other = (FileShareConfig) obj;
            // Objects.equals counts two null identifiers as equal, which matches Objects.hash in
            // hashCode.
            return Objects.equals(credentialId, other.credentialId);
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("credentialId", credentialId)
                .toString();
    }
}
