/*
 * Acts as a CMS key-transport recipient for authenticated data. It uses an RSA private key to
 * recover the MAC key that a sender encrypted for it, and returns an operator whose MAC calculator
 * is a BcHMacCalculator keyed with the recovered key.
 */
package com.belbeno.razor.collector.protocol.util;

import com.google.common.base.Preconditions;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.bc.BcKeyTransRecipient;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class BcRSAKeyTransAuthenticatedRecipient extends BcKeyTransRecipient {

    /**
     * Basic constructor
     *
     * @param key the recipient's private key.
     */
    public BcRSAKeyTransAuthenticatedRecipient(RSAKeyParameters key) {
        super(Preconditions.checkNotNull(key, "private key"));
    }

    @Override
    public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyEncryptionAlgorithm, final AlgorithmIdentifier macAlgorithm,
            byte[] encryptedMacKey) throws CMSException {
        // extractSecretKey, inherited from BcKeyTransRecipient, decrypts encryptedMacKey with the
        // private key. The MAC algorithm's OID then picks the HMAC digest, and an OID that
        // BcHMacCalculator does not list ends in an IllegalArgumentException.
        CipherParameters secretKey = extractSecretKey(keyEncryptionAlgorithm, macAlgorithm, encryptedMacKey);

        return new RecipientOperator(new BcHMacCalculator(macAlgorithm.getAlgorithm(), secretKey));
    }

}
