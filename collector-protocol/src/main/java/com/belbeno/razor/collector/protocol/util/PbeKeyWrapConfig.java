/*
 * Holds the settings for password-based key wrapping (key size, iteration count, digest name, salt
 * and password) and can be built from JSON by Jackson. Construction rejects null references and
 * non-positive numbers. equals and hashCode compare array contents, and toString leaves the
 * password out.
 */
package com.belbeno.razor.collector.protocol.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.util.Arrays;

public final class PbeKeyWrapConfig {

    private static final BaseEncoding BASE64 = BaseEncoding.base64();

    private final int symmetricKeySizeBits;
    private final int iterationCount;
    private final String digestAlgorithm;
    private final byte[] salt;
    private final byte[] password;

    @JsonCreator
    public PbeKeyWrapConfig(
            @JsonProperty("symmetricKeySizeBits") int symmetricKeySizeBits,
            @JsonProperty("iterationCount") int iterationCount,
            @JsonProperty("digestAlgorithm") String digestAlgorithm,
            @JsonProperty("salt") byte[] salt,
            @JsonProperty("password") byte[] password) {

        this.symmetricKeySizeBits = symmetricKeySizeBits;
        this.iterationCount = iterationCount;
        this.digestAlgorithm = Preconditions.checkNotNull(digestAlgorithm, "digest");
        this.salt = Preconditions.checkNotNull(salt, "salt");
        // The salt and password arrays are stored as passed, and the getters return them
        // unchanged. Changing them through the caller's reference or a getter therefore changes
        // this config, its equality and its hash.
        this.password = Preconditions.checkNotNull(password, "password");

        // validate
        Preconditions.checkArgument(symmetricKeySizeBits > 0, "symmetricKeySizeBits must be positive");
        // These checks run after the null checks, so a null digest fails before a zero key size
        // does. An empty salt or password is still accepted.
        Preconditions.checkArgument(iterationCount > 0, "iterationCount must be positive");
    }

    public int getSymmetricKeySizeBits() {
        return symmetricKeySizeBits;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public byte[] getSalt() {
        return salt;
    }

    public byte[] getPassword() {
        return password;
    }

    @Override
    public int hashCode() {
        // Arrays enter the hash as content hashes, matching equals, so two configs holding equal
        // but distinct salt arrays hash alike.
        return Objects.hashCode(symmetricKeySizeBits, iterationCount, digestAlgorithm, Arrays.hashCode(salt), Arrays.hashCode(password));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof PbeKeyWrapConfig) {
            PbeKeyWrapConfig other = (PbeKeyWrapConfig) obj;
            // The salt is compared with Arrays.equals, while the password uses
            // MessageDigest.isEqual, whose running time does not depend on where the arrays
            // differ.
            return Objects.equal(symmetricKeySizeBits, other.symmetricKeySizeBits) &&
                   Objects.equal(iterationCount, other.iterationCount) &&
                   Objects.equal(digestAlgorithm, other.digestAlgorithm) &&
                   Arrays.equals(salt, other.salt) &&
                   MessageDigest.isEqual(password, other.password);
        }

        return false;
    }

    @Override
    public String toString() {
        // The salt is shown as Base64 and the password is omitted, so the output can be logged
        // without the password bytes.
        return MoreObjects.toStringHelper(this)
                .add("symmetricKeySizeBits", symmetricKeySizeBits)
                .add("iterationCount", iterationCount)
                .add("digestAlgorithm", digestAlgorithm)
                .add("salt", BASE64.encode(salt))
                .toString();
    }

}
