/*
 * Reads PEM-encoded key pairs and turns them into SSH wire structures: a public key blob, its MD5
 * fingerprint and a signature over caller data. Each structure is a run of fields, and each field
 * is a 4-byte big-endian length followed by its bytes, starting with the algorithm name from
 * SSHAlgorithm. getFingerprint builds on getPublicKeyBlob. sign dispatches to per-algorithm
 * signers. Both choose their branch through SSHAlgorithm.fromKeyPair and handle only RSA and DSA.
 * All methods are static and share no state.
 */
package com.belbeno.razor.collector.protocol.util;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public final class SSHUtil {

    /**
     * Private so the class cannot be instantiated.
     */
    private SSHUtil() {
    }

    /**
     * Decodes the bytes as UTF-8 text and hands them to the Reader overload.
     */
    public static KeyPair readPemEncodedKeyPair(byte[] bytes) throws IOException {
        InputStream inputStream = new ByteArrayInputStream(bytes);
        Reader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
        return readPemEncodedKeyPair(reader);
    }

    public static KeyPair readPemEncodedKeyPair(String string) throws IOException {
        return readPemEncodedKeyPair(new StringReader(string));
    }

    /**
     * Reads only the first PEM object. The cast means any other object type the parser returns
     * fails with ClassCastException, while input with no PEM object at all yields null and the
     * IllegalArgumentException below.
     */
    private static KeyPair readPemEncodedKeyPair(Reader reader) throws IOException {
        final JcaPEMKeyConverter converter;
        final PEMKeyPair pemKeyPair;

        // The BouncyCastle provider instance is passed directly, so it need not be registered
        // globally.
        converter = new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider());
        // Try-with-resources closes the parser, and with it the reader it wraps.
        try (PEMParser pemParser = new PEMParser(reader)) {
            pemKeyPair = (PEMKeyPair)pemParser.readObject();

            if (pemKeyPair == null) {
                throw new IllegalArgumentException("Invalid PEM encoded key pair");
            }

            return converter.getKeyPair(pemKeyPair);
        }
    }

    /**
     * Hashes the public key blob with MD5 and renders it as lowercase hex pairs joined by colons.
     * The 16-byte digest gives 16*2 + 15 = 47 characters, such as "3f:a0:…".
     */
    public static String getFingerprint(KeyPair keyPair) {
        final byte[] publicKeyBlob;
        final MD5Digest digest;
        final byte[] md5Hash;

        publicKeyBlob = getPublicKeyBlob(keyPair);
        digest = new MD5Digest();
        digest.update(publicKeyBlob, 0, publicKeyBlob.length);

        md5Hash = new byte[digest.getDigestSize()];
        digest.doFinal(md5Hash,0);
        return BaseEncoding.base16().withSeparator(":", 2).lowerCase().encode(md5Hash);
    }

    public static byte[] getPublicKeyBlob(KeyPair keyPair) {
        final SSHAlgorithm algorithm;

        // The blob layout depends on the algorithm; anything other than RSA or DSA throws
        // IllegalArgumentException.
        algorithm = SSHAlgorithm.fromKeyPair(keyPair);
        switch (algorithm) {
            case RSA:
                return getPublicKeyBlobRSA((RSAPublicKey) keyPair.getPublic());
            case DSA:
                return getPublicKeyBlobDSA((DSAPublicKey) keyPair.getPublic());
            default:
                throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
        }
    }

    /**
     * Lays out the name, then e, then n, each with a length prefix. BigInteger.toByteArray gives
     * minimal big-endian two's complement, so a modulus whose top bit is set gains a leading zero
     * byte. A 2048-bit modulus is therefore 257 bytes, and exponent 65537 is 3 bytes.
     */
    private static byte[] getPublicKeyBlobRSA(RSAPublicKey publicKey) {
        final byte[] modulus;
        final byte[] exponent;
        final String algorithm;
        final byte[] keyBlob;
        final ByteBuffer buf;

        modulus = publicKey.getModulus().toByteArray();
        exponent = publicKey.getPublicExponent().toByteArray();
        algorithm = SSHAlgorithm.RSA.getName();
        // Sized exactly so the puts fill the array: 4 length bytes per field plus its content. The
        // name's char count serves as its byte count, which holds while the name is ASCII.
        keyBlob = new byte[4 + algorithm.length() + 4 + exponent.length + 4 + modulus.length];

        buf = ByteBuffer.wrap(keyBlob);
        // ByteBuffer already defaults to big-endian; setting it keeps the wire order explicit.
        buf.order(ByteOrder.BIG_ENDIAN);

        buf.putInt(algorithm.length()); // name - length
        try {
            buf.put(algorithm.getBytes("UTF-8")); // name
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // impossible
        }

        buf.putInt(exponent.length); // e - length
        buf.put(exponent); // e

        buf.putInt(modulus.length); // n - length
        buf.put(modulus); // n

        return keyBlob;
    }

    /**
     * Same layout scheme as the RSA blob, with five fields in the order name, p, q, g, y.
     */
    private static byte[] getPublicKeyBlobDSA(DSAPublicKey publicKey) {
        final byte[] p;
        final byte[] q;
        final byte[] g;
        final byte[] y;
        final String algorithm;
        final byte[] keyBlob;
        final ByteBuffer buf;

        p = publicKey.getParams().getP().toByteArray();
        q = publicKey.getParams().getQ().toByteArray();
        g = publicKey.getParams().getG().toByteArray();
        y = publicKey.getY().toByteArray();
        algorithm = SSHAlgorithm.DSA.getName();

        // Exact size: five 4-byte prefixes plus each field's content, so every put below lands
        // inside the array.
        keyBlob = new byte[4 + algorithm.length() + 4 + p.length + 4 + q.length + 4 + g.length + 4 + y.length];

        buf = ByteBuffer.wrap(keyBlob);
        buf.order(ByteOrder.BIG_ENDIAN);

        buf.putInt(algorithm.length()); // name - length
        buf.put(string2bytes(algorithm)); // name

        buf.putInt(p.length); // p - length
        buf.put(p); // p

        buf.putInt(q.length); // q - length
        buf.put(q); // q

        buf.putInt(g.length); // g - length
        buf.put(g); // g

        buf.putInt(y.length); // y - length
        buf.put(y); // y

        return keyBlob;
    }

    public static byte[] sign(KeyPair keyPair, byte[] data) throws GeneralSecurityException {
        final SSHAlgorithm algorithm;

        // Same dispatch as getPublicKeyBlob; the chosen signer also wraps the result in the
        // name-plus-signature structure.
        algorithm = SSHAlgorithm.fromKeyPair(keyPair);
        switch (algorithm) {
            case RSA:
                return signRSA(keyPair, data);
            case DSA:
                return signDSA(keyPair, data);
            default:
                throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
        }
    }

    /**
     * SHA-1 with PKCS#1 v1.5 RSA. The raw signature is as long as the modulus in bytes, e.g. 256
     * for a 2048-bit key, giving 4 + name + 4 + 256 bytes in total.
     */
    private static byte[] signRSA(KeyPair keyPair, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        final Signature signature;
        final byte[] rawSignature;
        final String algorithmName;
        final byte[] sshSignature;
        final ByteBuffer byteBuffer;

        signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(data);

        rawSignature = signature.sign();

        algorithmName = SSHAlgorithm.RSA.getName();

        sshSignature = new byte[4 + algorithmName.length() + 4 + rawSignature.length];

        byteBuffer = ByteBuffer.wrap(sshSignature);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        // name - length
        byteBuffer.putInt(algorithmName.length());

        // name
        byteBuffer.put(string2bytes(algorithmName));

        // signature - length
        byteBuffer.putInt(rawSignature.length);

        // signature
        byteBuffer.put(rawSignature);

        return sshSignature;
    }

    private static byte[] signDSA(KeyPair keyPair, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        final Signature signature;
        byte[] rawSignature;
        final String algorithmName;
        final byte[] sshSignature;
        final ByteBuffer byteBuffer;

        // The JCA DSA signer returns a DER SEQUENCE of the two integers r and s, not fixed-width
        // bytes.
        signature = Signature.getInstance("SHA1withDSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(data);

        rawSignature = signature.sign();

        // SSH expects r concatenated with s, each as a 160-bit integer
        rawSignature = convertDSASignature(rawSignature);

        algorithmName = SSHAlgorithm.DSA.getName();
        sshSignature = new byte[4 + algorithmName.length() + 4 + rawSignature.length];

        byteBuffer = ByteBuffer.wrap(sshSignature);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        // name - length
        byteBuffer.putInt(algorithmName.length());

        // name
        byteBuffer.put(string2bytes(algorithmName));

        // signature - length
        byteBuffer.putInt(rawSignature.length);

        // signature
        byteBuffer.put(rawSignature);

        return sshSignature;
    }

    /**
     * Parses the DER sequence and writes r then s as 20 bytes each, 40 bytes in all. This requires
     * both values to fit in 160 bits, as with a 160-bit q.
     */
    private static byte[] convertDSASignature(byte[] signature) {
        final ASN1Sequence seq;
        final byte[] r;
        final byte[] s;
        final byte[] result;
        final ByteBuffer buf;

        seq = ASN1Sequence.getInstance(signature);
        r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue().toByteArray();
        s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue().toByteArray();

        result = new byte[20 * 2];

        buf = ByteBuffer.wrap(result);
        writeInteger(r, buf);
        writeInteger(s, buf);
        return result;
    }

    // Writes the integer as exactly 20 bytes: left-padded with zeros, or with the leading sign byte dropped
    private static void writeInteger(byte[] integerPart, ByteBuffer buf) {
        // Short values are left-padded. For example, a 19-byte r gets one zero byte, then its 19
        // bytes.
        for (int i = integerPart.length; i < 20; i++) {
            buf.put((byte)0);
        }

        // A 21-byte array, which toByteArray produces when the top bit of a 160-bit value is set,
        // is written from index 1 for 20 bytes. A 20-byte array is written whole.
        buf.put(integerPart,  integerPart.length > 20 ? 1 : 0, integerPart.length > 20 ? 20 : integerPart.length);
    }

    /**
     * Same UTF-8 encoding that the RSA blob does inline.
     */
    private static byte[] string2bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // impossible
        }
    }
}
