/*
 * Encrypts data to an RSA public key, and wraps private keys under a password-derived AES key,
 * using Bouncy Castle. encrypt nests two CMS layers: an AES-256-CBC enveloped message inside an
 * HMAC-SHA256 authenticated message, each with a single RSA key-transport recipient. decrypt
 * verifies the outer MAC, then decrypts the inner envelope with the matching private key. wrap and
 * unwrap derive the AES key and IV from a PbeKeyWrapConfig through PKCS#12 with SHA-512, so unwrap
 * needs the exact config used by wrap. The generatePbeKeyWrapConfig variants build configs that
 * sit exactly at the enforced minimums.
 */
package com.belbeno.razor.collector.protocol.util;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthenticatedData;
import org.bouncycastle.cms.CMSAuthenticatedDataGenerator;
import org.bouncycastle.cms.CMSAuthenticatedDataParser;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import org.bouncycastle.cms.bc.BcRSAKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Utility for performing RSA encryption and password based key wrapping using Bouncy Castle.
 */
public final class RsaCryptoUtil
{
    /**
     * Marks the recipient key as wrapped with plain RSA (PKCS#1 v1.5) key transport in both CMS
     * layers.
     */
    private static final AlgorithmIdentifier RSA_PKCS1_ID = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
    private static final String ALGORITHM = "RSA";
    private static final String SHA_512_ALGORITHM = "SHA-512";
    /**
     * A single provider instance is passed directly to every KeyPairGenerator and KeyFactory
     * lookup, so it does not need to be registered with Security.
     */
    private static final Provider PROVIDER = new BouncyCastleProvider();

    /**
     * Enforced both when generating keys and on the recipient key passed to encrypt.
     */
    private static final int RSA_MIN_KEY_STRENGTH_BITS = 3072;

    /**
     * The four PBE minimums below are also the exact values generated configs use, so a generated
     * config passes assertKeyWrapConfigStrength with no margin.
     */
    private static final int PBE_MIN_PASSWORD_SIZE_BYTES = 64;
    private static final int PBE_MIN_SALT_SIZE_BYTES = 64;
    private static final int PBE_MIN_ITERATION_COUNT = 20000;
    private static final int PBE_MIN_KEY_SIZE_BITS = 256;

    /**
     * Upper bound on the HMAC key that getHmacKeySize returns.
     */
    private static final int MAX_HMAC_KEY_SIZE_BITS = 1152;

    private RsaCryptoUtil()
    {
        // holder of static methods
    }

    /**
     * Return the generated RSA keys pair using the provided key strength.
     */
    public static KeyPair generateKeys(int bits)
    {
        // The size is checked before any provider lookup, so a weak size fails with
        // IllegalArgumentException rather than IllegalStateException.
        Preconditions.checkArgument(bits >= RSA_MIN_KEY_STRENGTH_BITS,
            "Key strength too weak. Required minimum of %s bits, but found %s bits",
            RSA_MIN_KEY_STRENGTH_BITS,
            bits);
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM, PROVIDER);
            generator.initialize(bits);
            return generator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw asRuntimeException(ex);
        }
    }

    /**
     * Encrypt and MAC provided byte array using the provided recipient public key.
     */
    public static byte[] encrypt(byte[] message, PublicKey publicKey, String agentKey)
    {
        // Rejects a non-RSA key or a modulus below 3072 bits before anything is built.
        assertKeyStrength(publicKey);
        // agentKey becomes the recipient's subject key identifier in UTF-8; decrypt does not
        // compare it and simply takes the single recipient.
        byte[] subjectId = agentKey.getBytes(Charsets.UTF_8);
        BcRSAKeyTransRecipientInfoGenerator generator = new BcRSAKeyTransRecipientInfoGenerator(subjectId, RSA_PKCS1_ID, toAsymmetricKey(publicKey));
        CMSEnvelopedDataGenerator encryptGen = new CMSEnvelopedDataGenerator();
        CMSAuthenticatedDataGenerator hmacGen = new CMSAuthenticatedDataGenerator();
        // The same recipient generator goes on both layers, so each layer holds exactly one
        // recipient entry for this public key, which getRecipientInfo requires on decrypt.
        encryptGen.addRecipientInfoGenerator(generator);
        hmacGen.addRecipientInfoGenerator(generator);
        try
        {
            // Inner layer: the message is encrypted under a fresh AES-256 key in CBC mode, and
            // that key is RSA-wrapped for the recipient.
            CMSEnvelopedData encrypted = encryptGen.generate(
                new CMSProcessableByteArray(message),
                new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());

            // Outer layer: the MAC covers the whole encoded envelope, so decrypt detects tampering
            // of the ciphertext or the wrapped key before decrypting.
            CMSAuthenticatedData encryptedAndMac = hmacGen.generate(
                new CMSProcessableByteArray(encrypted.getEncoded()),
                new BcHMacCalculator(PKCSObjectIdentifiers.id_hmacWithSHA256, getHmacKeySize(publicKey)));

            return encryptedAndMac.getEncoded();
        }
        catch (IOException | CMSException ex)
        {
            throw new IllegalStateException("failed to encrypt data", ex);
        }
    }

    /**
     * Decrypt and validate MAC of an RSA encrypted byte array using the provided recipient private key.
     */
    public static byte[] decrypt(byte[] encryptedAndMac, PrivateKey privateKey)
    {
        try
        {
            // Steps run in reverse of encrypt: the outer MAC is unwrapped and checked first, and
            // only the authenticated bytes are parsed as the envelope. The same private key opens
            // both layers.
            byte[] encrypted = getContent(new CMSAuthenticatedDataParser(encryptedAndMac), privateKey);
            return getContent(new CMSEnvelopedDataParser(encrypted), privateKey);
        }
        catch (IOException | CMSException ex)
        {
            throw new IllegalStateException("failed to decrypt data", ex);
        }
    }

    /**
     * Encrypts a private key using the provided key wrap config.
     */
    public static byte[] wrap(PrivateKey key, PbeKeyWrapConfig config)
    {
        // A config below any minimum is rejected before key derivation.
        assertKeyWrapConfigStrength(config);

        PaddedBufferedBlockCipher cipher = createBlockCipher();
        CipherParameters params = deriveParameters(cipher, config);
        // true selects encryption.
        cipher.init( true, params);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream makes the cipher emit the final padded block, so the buffer is read
        // only after the try block ends.
        try (CipherOutputStream out = new CipherOutputStream(bytes, cipher))
        {
            // Writes the key's own encoding; deserializePrivate on unwrap expects PKCS#8.
            out.write(serialize(key));
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("failed to wrap key bytes", ex);
        }

        return bytes.toByteArray();
    }

    /**
     * Decrypt the provided private key.
     */
    public static PrivateKey unwrap(byte[] wrapped, PbeKeyWrapConfig config)
    {
        // Derives the same key and IV as wrap when given the same config; a different password,
        // salt or iteration count gives different parameters, so either the stream fails with
        // IllegalStateException or the PKCS#8 parse fails with IllegalArgumentException.
        PaddedBufferedBlockCipher cipher = createBlockCipher();
        CipherParameters params = deriveParameters(cipher, config);
        cipher.init(false, params);

        ByteArrayInputStream bytes = new ByteArrayInputStream(wrapped);
        byte[] encodedPrivateKey;
        try (CipherInputStream in = new CipherInputStream(bytes, cipher))
        {
            // Reading to end of stream lets the cipher process the last block and strip the PKCS7
            // padding.
            encodedPrivateKey = ByteStreams.toByteArray(in);
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("failed to unwrap key bytes", ex);
        }

        return deserializePrivate(encodedPrivateKey);
    }

    /**
     * Generate a key wrap config from the given password, along with hard-coded configuration values and a runtime
     * generated salt.
     */
    public static PbeKeyWrapConfig generatePbeKeyWrapConfig(String password)
    {
        // PKCS#12 encoding uses two bytes per character plus a two-byte terminator: 31 characters
        // give 64 bytes and pass, while 30 give 62 and are rejected.
        byte[] encoded = PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray());
        Preconditions.checkArgument(encoded.length >= PBE_MIN_PASSWORD_SIZE_BYTES,
            "Password too short.  Required minimum of %s cahracters, but found %s",
            PBE_MIN_PASSWORD_SIZE_BYTES / 2 - 1,
            password.length());
        return generatePbeKeyWrapConfig(encoded);
    }

    /**
     * Generate a key wrap config using runtime generated values along with hard-coded values.
     */
    public static PbeKeyWrapConfig generatePbeKeyWrapConfig()
    {
        // The 64 random bytes serve directly as the password, so the returned config is the only
        // way to unwrap anything wrapped with it.
        SecureRandom random = new SecureRandom();
        byte[] password = new byte[PBE_MIN_PASSWORD_SIZE_BYTES];
        random.nextBytes(password);
        return generatePbeKeyWrapConfig(password);
    }

    /**
     * Generate the config with salt generated from using secure random.
     */
    private static PbeKeyWrapConfig generatePbeKeyWrapConfig(byte[] password)
    {
        // A fresh salt on every call means two configs built from the same password derive
        // different keys.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[PBE_MIN_SALT_SIZE_BYTES];
        random.nextBytes(salt);
        return new PbeKeyWrapConfig(PBE_MIN_KEY_SIZE_BITS, PBE_MIN_ITERATION_COUNT, SHA_512_ALGORITHM, salt, password);
    }

    /**
     * AES in CBC mode with PKCS7 padding.
     */
    private static PaddedBufferedBlockCipher createBlockCipher()
    {
        return new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
    }

    /**
     * Derives both key and IV deterministically from the config, which is what lets unwrap
     * reproduce the key used by wrap. For AES the block is 16 bytes, so the IV is 8 * 16 = 128
     * bits; with a generated config the key is 256 bits.
     */
    private static CipherParameters deriveParameters(PaddedBufferedBlockCipher blockCipher, PbeKeyWrapConfig config)
    {
        // only SHA-512 is supported for key derivation
        Preconditions.checkArgument(SHA_512_ALGORITHM.equals(config.getDigestAlgorithm()),
            "unsupported digest algorithm: %s",
            config.getDigestAlgorithm());

        PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(new SHA512Digest());
        generator.init(config.getPassword(), config.getSalt(), config.getIterationCount());
        return generator.generateDerivedParameters(config.getSymmetricKeySizeBits(), 8 * blockCipher.getBlockSize());
    }

    /**
     * Verify MAC and decrypt.
     */
    private static byte[] getContent(CMSAuthenticatedDataParser parser, PrivateKey privateKey) throws CMSException
    {
        // This recipient uses the private key to recover the RSA-wrapped HMAC key.
        Recipient recipient = new BcRSAKeyTransAuthenticatedRecipient(toAsymmetricKey(privateKey));
        RecipientInformation info = getRecipientInfo(parser.getRecipientInfos());
        // The content must be read before info.getMac(), since Bouncy Castle computes that MAC
        // while the content is read.
        byte[] authenticated = info.getContent(recipient);
        try
        {
            // Compares the MAC stored in the message with the one just computed; on a mismatch it
            // throws IllegalArgumentException and no content is returned.
            Preconditions.checkArgument(
                MessageDigest.isEqual(parser.getMac(), info.getMac()),
                "invalid MAC, data corrupted");
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException("unable to verify MAC", ex);
        }

        return authenticated;
    }

    /**
     * Decrypt.
     */
    private static byte[] getContent(CMSEnvelopedDataParser parser, PrivateKey privateKey) throws CMSException
    {
        // This recipient recovers the AES content key and decrypts the content.
        Recipient recipient = new BcRSAKeyTransEnvelopedRecipient(toAsymmetricKey(privateKey));
        RecipientInformation info = getRecipientInfo(parser.getRecipientInfos());
        return info.getContent(recipient);
    }

    /**
     * Verifies that a single recipient is provided and returns the recipient information for that recipient.
     */
    private static RecipientInformation getRecipientInfo(RecipientInformationStore recipientData) throws CMSException
    {
        // Zero or several recipient entries throw IllegalArgumentException; messages from encrypt
        // always carry one per layer.
        Preconditions.checkArgument(
            recipientData.size() == 1,
            "unexepected number of recipients: should only be one, but found, %s",
            recipientData.size());

        return recipientData.getRecipients().iterator().next();
    }

    /**
     * Outputs the key's byte array.
     */
    public static byte[] serialize(PublicKey publicKey)
    {
        // For RSA public keys this is the X.509 encoding that deserializePublic reads.
        return publicKey.getEncoded();
    }

    /**
     * Outputs the key's byte array.
     */
    public static byte[] serialize(PrivateKey privateKey)
    {
        // For RSA private keys this is the PKCS#8 encoding that deserializePrivate and unwrap
        // read.
        return privateKey.getEncoded();
    }

    /**
     * Loads a public key from an X.509 encoded byte array.
     */
    public static PublicKey deserializePublic(byte[] publicKey)
    {
        try
        {
            // A missing algorithm becomes IllegalStateException; malformed bytes become
            // IllegalArgumentException.
            KeyFactory factory = KeyFactory.getInstance(ALGORITHM, PROVIDER);
            KeySpec spec = new X509EncodedKeySpec(publicKey);
            return factory.generatePublic(spec);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw asRuntimeException(ex);
        }
        catch (InvalidKeySpecException ex)
        {
            throw new IllegalArgumentException("unable to parse public key bytes", ex);
        }
    }

    /**
     * Loads a private key from a PKCS#8 encoded byte array.
     */
    public static PrivateKey deserializePrivate(byte[] privateKey)
    {
        try
        {
            KeyFactory factory = KeyFactory.getInstance(ALGORITHM, PROVIDER);
            KeySpec spec = new PKCS8EncodedKeySpec(privateKey);
            return factory.generatePrivate(spec);
        }
        catch(NoSuchAlgorithmException ex)
        {
            throw asRuntimeException(ex);
        }
        catch(InvalidKeySpecException ex)
        {
            throw new IllegalArgumentException("unable to parse private key bytes", ex);
        }
    }

    /**
     * Return the public key's modulus and public exponent as Bouncy Castle key parameters.
     */
    private static RSAKeyParameters toAsymmetricKey(PublicKey key)
    {
        RSAPublicKey rsaKey = asRsaKey(key);
        // false marks these parameters as a public key.
        return new RSAKeyParameters(false, rsaKey.getModulus(), rsaKey.getPublicExponent());
    }

    /**
     * Return the private key's modulus and private exponent as Bouncy Castle key parameters.
     */
    private static RSAKeyParameters toAsymmetricKey(PrivateKey key)
    {
        RSAPrivateKey rsaKey = asRsaKey(key);
        // true marks these as private; only the modulus and private exponent are carried, not the
        // CRT values.
        return new RSAKeyParameters(true, rsaKey.getModulus(), rsaKey.getPrivateExponent());
    }

    /**
     * For a 3072-bit key, 3072 - 88 = 2984, which is capped to 1152. Because encrypt requires at
     * least 3072 bits, the result there is always 1152.
     */
    private static int getHmacKeySize(PublicKey key)
    {
        // subtract PKCS v1.5 padding overhead (11 bytes)
        return Math.min(asRsaKey(key).getModulus().bitLength() - 88, MAX_HMAC_KEY_SIZE_BITS);
    }

    /**
     * It is returned rather than thrown so that callers can write throw asRuntimeException(ex) and
     * end the catch branch.
     */
    private static IllegalStateException asRuntimeException(NoSuchAlgorithmException ex)
    {
        return new IllegalStateException(
            "required algorithm, " + ALGORITHM + ", not provided by crypto provider, " + PROVIDER.getClass(),
            ex);
    }

    private static RSAPublicKey asRsaKey(PublicKey publicKey)
    {
        // A DSA or other non-RSA key fails here with IllegalArgumentException instead of a
        // ClassCastException.
        Preconditions.checkArgument(publicKey instanceof RSAPublicKey, "key must be an RSA public key");
        return (RSAPublicKey) publicKey;
    }

    private static RSAPrivateKey asRsaKey(PrivateKey privateKey)
    {
        Preconditions.checkArgument(privateKey instanceof RSAPrivateKey, "key must be an RSA private key");
        return (RSAPrivateKey) privateKey;
    }

    private static void assertKeyStrength(PublicKey publicKey)
    {
        // Strength is the modulus bit length, so a 3071-bit modulus is rejected.
        int keyStrength = asRsaKey(publicKey).getModulus().bitLength();
        Preconditions.checkArgument(keyStrength >= RSA_MIN_KEY_STRENGTH_BITS,
            "Public key is too weak for encryption. Required minimum of %s bits, but found %s bits",
            RSA_MIN_KEY_STRENGTH_BITS,
            keyStrength);
    }

    /**
     * Checks run in order and stop at the first failing field, so the message names only that
     * field.
     */
    private static void assertKeyWrapConfigStrength(PbeKeyWrapConfig config)
    {
        Preconditions.checkArgument(config.getSymmetricKeySizeBits() >= PBE_MIN_KEY_SIZE_BITS,
            "PBE symmetric key strength too weak for encryption.  Required minimum of %s bits, but found %s bits",
            PBE_MIN_KEY_SIZE_BITS,
            config.getSymmetricKeySizeBits());
        Preconditions.checkArgument(config.getIterationCount() >= PBE_MIN_ITERATION_COUNT,
            "PBE iteration count too low for key derivation.  Required minimum of %s, but found %s",
            PBE_MIN_ITERATION_COUNT,
            config.getIterationCount());
        Preconditions.checkArgument(config.getSalt().length >= PBE_MIN_SALT_SIZE_BYTES,
            "PBE salt too short for key derivation.  Required minimum of %s bytes, but found %s bytes",
            PBE_MIN_SALT_SIZE_BYTES,
            config.getSalt().length);
        Preconditions.checkArgument(SHA_512_ALGORITHM.equals(config.getDigestAlgorithm()),
            "PBE digest algorithm too weak for key derivation.  Only supported algorithm is %s, but found %s",
            SHA_512_ALGORITHM,
            config.getDigestAlgorithm());
        Preconditions.checkArgument(config.getPassword().length >= PBE_MIN_PASSWORD_SIZE_BYTES,
            "PBE password too short for key derivation.  Required minimum of %s bytes, but found %s bytes",
            PBE_MIN_PASSWORD_SIZE_BYTES,
            config.getPassword().length);
    }
}
