package com.alderel.scsk;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The kit's own byte formats, read only by the kit itself.
 * Key blob ("keypair"/"prikey"): DER SEQUENCE { OCTET STRING SubjectPublicKeyInfo, OCTET STRING salt,
 * OCTET STRING nonce, OCTET STRING SM4-GCM(PKCS#8 private key) }, the SM4 key derived from the PIN by
 * PBKDF2 with HMAC-SM3.
 * Envelope: DER SEQUENCE { OCTET STRING session key encrypted to the recipient's public key (SM2, or RSA
 * PKCS#1 v1.5), OCTET STRING iv, OCTET STRING SM4-CBC(content) }.
 */
final class ScskKeyBlob {
    /**
     * The blob does not record the round count, so changing this value leaves every existing blob
     * unopenable.
     */
    private static final int PBKDF2_ROUNDS = 4096;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Bound to the provider object rather than the name "BC", so key conversion uses the same
     * provider as the ciphers.
     */
    private static final JcaPEMKeyConverter CONVERTER = new JcaPEMKeyConverter().setProvider(ScskSoftEngine.BC);

    private ScskKeyBlob() {
    }

    /** Seals a key pair under a PIN. */
    static byte[] seal(KeyPair pair, String pin) throws GeneralSecurityException {
        // A fresh salt on every seal gives a fresh PIN key, so sealing the same pair under the
        // same PIN never yields the same blob.
        byte[] salt = random(16);
        // 12 bytes is the usual GCM nonce length. Each seal also gets a new key from the fresh
        // salt.
        byte[] nonce = random(12);
        Cipher c = Cipher.getInstance("SM4/GCM/NoPadding", ScskSoftEngine.BC);
        // The 128-bit tag length must match the one used in open.
        c.init(Cipher.ENCRYPT_MODE, pinKey(pin, salt), new GCMParameterSpec(128, nonce));
        byte[] sealed = c.doFinal(pair.getPrivate().getEncoded());
        // Field order is the format: open reads public key, salt, nonce and sealed key by position
        // 0 to 3.
        return sequence(pair.getPublic().getEncoded(), salt, nonce, sealed);
    }

    /**
     * Opens a key blob with its PIN.
     * @throws javax.crypto.AEADBadTagException the PIN is wrong (the GCM tag does not match)
     * @throws IllegalArgumentException the blob is not a key blob
     */
    static KeyPair open(byte[] blob, String pin) throws GeneralSecurityException {
        // Requiring exactly four fields makes a three-field envelope fail here with
        // IllegalArgumentException.
        byte[][] f = fields(blob, 4);
        Cipher c = Cipher.getInstance("SM4/GCM/NoPadding", ScskSoftEngine.BC);
        c.init(Cipher.DECRYPT_MODE, pinKey(pin, f[1]), new GCMParameterSpec(128, f[2]));
        // A wrong PIN derives a different key, so the tag check fails here with
        // AEADBadTagException before any key is built.
        byte[] pkcs8 = c.doFinal(f[3]);
        return new KeyPair(publicKey(f[0]), privateKey(pkcs8));
    }

    /** Encrypts content to a public key, in the envelope format above. */
    static byte[] envelope(byte[] content, PublicKey to) throws GeneralSecurityException {
        // 16 bytes is both the SM4 key size and its block size, the CBC iv length.
        byte[] sessionKey = random(16);
        byte[] iv = random(16);
        Cipher transport = Cipher.getInstance(transportAlg(to), ScskSoftEngine.BC);
        // The random source is passed because RSA PKCS#1 v1.5 and SM2 encryption are randomized.
        transport.init(Cipher.ENCRYPT_MODE, to, RANDOM);
        byte[] encKey = transport.doFinal(sessionKey);
        Cipher c = Cipher.getInstance("SM4/CBC/PKCS5Padding", ScskSoftEngine.BC);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "SM4"), new IvParameterSpec(iv));
        // Order is key, iv, cipher text, as openEnvelope reads f[0], f[1] and f[2].
        return sequence(encKey, iv, c.doFinal(content));
    }

    /** Opens an envelope with the recipient's private key. */
    static byte[] openEnvelope(byte[] envelope, PrivateKey with) throws GeneralSecurityException {
        byte[][] f = fields(envelope, 3);
        Cipher transport = Cipher.getInstance(transportAlg(with), ScskSoftEngine.BC);
        // The transport is chosen from the recipient key's algorithm, so the envelope must have
        // been made to a key of the same kind.
        transport.init(Cipher.DECRYPT_MODE, with);
        byte[] sessionKey = transport.doFinal(f[0]);
        Cipher c = Cipher.getInstance("SM4/CBC/PKCS5Padding", ScskSoftEngine.BC);
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "SM4"), new IvParameterSpec(f[1]));
        return c.doFinal(f[2]);
    }

    static PublicKey publicKey(byte[] spki) throws GeneralSecurityException {
        try {
            return CONVERTER.getPublicKey(SubjectPublicKeyInfo.getInstance(spki));
        } catch (Exception e) {
            // Any parse or conversion failure becomes a GeneralSecurityException, so callers need
            // to catch one type.
            throw new GeneralSecurityException(e);
        }
    }

    /** A private key from its PKCS#8 (RSA or EC/SM2). */
    static PrivateKey privateKey(byte[] pkcs8) throws GeneralSecurityException {
        try {
            return CONVERTER.getPrivateKey(PrivateKeyInfo.getInstance(pkcs8));
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }

    static boolean isRsa(Key key) {
        return "RSA".equals(key.getAlgorithm());
    }

    private static String transportAlg(Key key) {
        // Every key whose algorithm is not exactly "RSA" takes the SM2 path.
        return isRsa(key) ? "RSA/ECB/PKCS1Padding" : "SM2";
    }

    private static SecretKey pinKey(String pin, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSM3", ScskSoftEngine.BC);
        // 128 bits gives a 16-byte key, the SM4 key size.
        byte[] k = f.generateSecret(new PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ROUNDS, 128)).getEncoded();
        return new SecretKeySpec(k, "SM4");
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] sequence(byte[]... parts) throws GeneralSecurityException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (byte[] p : parts) {
            v.add(new DEROctetString(p));
        }
        try {
            return new DERSequence(v).getEncoded();
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** The octet strings of a sequence written by {@link #sequence}; IllegalArgumentException if it is not one. */
    private static byte[][] fields(byte[] der, int count) {
        // Bytes that are not a DER sequence throw IllegalArgumentException here.
        ASN1Sequence s = ASN1Sequence.getInstance(der);
        if (s.size() != count) {
            throw new IllegalArgumentException("expected " + count + " fields, found " + s.size());
        }
        byte[][] out = new byte[count][];
        for (int i = 0; i < count; i++) {
            // A field that is not an OCTET STRING also throws IllegalArgumentException.
            out[i] = ASN1OctetString.getInstance(s.getObjectAt(i)).getOctets();
        }
        return out;
    }
}
