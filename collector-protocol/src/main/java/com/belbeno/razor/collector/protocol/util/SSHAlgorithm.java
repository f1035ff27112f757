/*
 * Maps a key pair's public-key algorithm name, RSA or DSA, to its SSH key type string; any other
 * name throws IllegalArgumentException.
 */
package com.belbeno.razor.collector.protocol.util;

import java.security.KeyPair;

/**
 * Supported SSH key algorithms.
 */
public enum SSHAlgorithm
{
    RSA("ssh-rsa"),
    DSA("ssh-dss");

    private final String name;

    SSHAlgorithm(String name) {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Matching is exact and case-sensitive.
     */
    public static SSHAlgorithm fromKeyPair(KeyPair keyPair)
    {
        String algorithm = keyPair.getPublic().getAlgorithm();
        if (algorithm.equals("RSA"))
            return RSA;
        if (algorithm.equals("DSA"))
            return DSA;
        throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
    }
}
