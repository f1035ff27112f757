/*
 * Computes an HMAC over bytes written to a stream and exposes it through Bouncy Castle's
 * MacCalculator interface. The constructor maps an algorithm OID to an HMac over the matching SHA
 * digest and keeps the key, which is either supplied or freshly random. Callers must first take
 * getOutputStream, which initialises the MAC with the key, then write the data, then call getMac.
 * getAlgorithmIdentifier and getKey report the OID and the raw key.
 */
package com.belbeno.razor.collector.protocol.util;

import com.google.common.base.Preconditions;

import java.io.OutputStream;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.io.MacOutputStream;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.MacCalculator;

class BcHMacCalculator implements MacCalculator {

    /**
     * With no key supplied, 1024 bits gives a 128-byte random key.
     */
    private static final int DEFAULT_KEY_SIZE_BITS = 1024;
    private static final int BITS_PER_BYTE = 8;

    private final HMac mac;
    private final KeyParameter params;
    private final AlgorithmIdentifier oid;

    public BcHMacCalculator(ASN1ObjectIdentifier algorithm) {
        this(algorithm, createParams(DEFAULT_KEY_SIZE_BITS));
    }

    public BcHMacCalculator(ASN1ObjectIdentifier algorithm, int keySizeBits) {
        this(algorithm, createParams(keySizeBits));
    }

    /**
     * Only KeyParameter keys are accepted: params of another CipherParameters type fail with an
     * IllegalArgumentException naming their class. An unknown algorithm fails in getHMacInstance.
     */
    public BcHMacCalculator(ASN1ObjectIdentifier algorithm, CipherParameters params) {
        Preconditions.checkNotNull(params, "HMAC key (params)");
        Preconditions.checkArgument(params instanceof KeyParameter, "unsupported cipher parameters: %s", params.getClass());

        mac = getHMacInstance(algorithm);
        this.params = (KeyParameter) params;
        this.oid = new AlgorithmIdentifier(algorithm);
    }

    private static KeyParameter createParams(int keySizeBits) {
        // The size must divide into whole bytes: 256 becomes a 32-byte key, while 100 is rejected
        // with an IllegalArgumentException.
        Preconditions.checkArgument(keySizeBits % BITS_PER_BYTE == 0, "key size in bits must be multiple of 8");
        byte[] key = new byte[keySizeBits / BITS_PER_BYTE];
        new SecureRandom().nextBytes(key);

        return new KeyParameter(key);
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return oid;
    }

    @Override
    public GenericKey getKey() {
        // Hands out the key bytes held by the KeyParameter together with the algorithm identifier.
        return new GenericKey(oid, params.getKey());
    }

    @Override
    public byte[] getMac() {
        // doFinal writes the MAC of everything written since init into the buffer, which is sized
        // to the digest's output, and then resets the HMac to its keyed start.
        byte[] output = new byte[mac.getMacSize()];
        mac.doFinal(output, 0);

        return output;
    }

    @Override
    public OutputStream getOutputStream() {
        // Each call re-initialises the MAC with the stored key and discards any partial input, so
        // every new stream starts a fresh computation.
        mac.init(params);
        return new MacOutputStream(mac);
    }

    private static HMac getHMacInstance(ASN1ObjectIdentifier oid) {
        HMac mac;
        // The plain digest OIDs and the PKCS hmacWith OIDs select the same digest; for example,
        // id_sha256 and id_hmacWithSHA256 both give an HMac over SHA256Digest.
        if (OIWObjectIdentifiers.idSHA1.equals(oid)
                || PKCSObjectIdentifiers.id_hmacWithSHA1.equals(oid)) {
            mac = new HMac(new SHA1Digest());
        } else if (NISTObjectIdentifiers.id_sha224.equals(oid)
                || PKCSObjectIdentifiers.id_hmacWithSHA224.equals(oid)) {
            mac = new HMac(new SHA224Digest());
        } else if (NISTObjectIdentifiers.id_sha256.equals(oid)
                || PKCSObjectIdentifiers.id_hmacWithSHA256.equals(oid)) {
            mac = new HMac(new SHA256Digest());
        } else if (NISTObjectIdentifiers.id_sha384.equals(oid)
                || PKCSObjectIdentifiers.id_hmacWithSHA384.equals(oid)) {
            mac = new HMac(new SHA384Digest());
        } else if (NISTObjectIdentifiers.id_sha512.equals(oid)
                || NISTObjectIdentifiers.id_sha512_224.equals(oid)
                || NISTObjectIdentifiers.id_sha512_256.equals(oid)
                || PKCSObjectIdentifiers.id_hmacWithSHA512.equals(oid)) {
            // This branch is taken for SHA-512, SHA-512/224, SHA-512/256 and hmacWithSHA512 alike,
            // and all of them use SHA512Digest.
            mac = new HMac(new SHA512Digest());
        } else {
            throw new IllegalArgumentException("unsupported MAC algorithm: " + oid);
        }

        return mac;
    }

}
