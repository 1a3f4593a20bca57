package com.alderel.scsk;

import android.util.Base64;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The kit's engine in Java: answers the JSON requests of {@link AlderelCryptoDevice} and the static calls of
 * {@link AlderelSecKit} with {"code","data"}, code 0 or an engine code that {@link ScskErrorCase} maps.
 * The cryptography is BouncyCastle's, always through the provider object {@link #BC}. The server url of the
 * SM2 requests is not contacted: keys are made and used here.
 */
final class ScskSoftEngine {
    /** Used as an object: Android holds a trimmed provider of its own under the name "BC". */
    static final Provider BC = new BouncyCastleProvider();

    static final int SDK_VERSION = 3;

    /**
     * Returned as the "code" field and mapped by ScskErrorCase, so the values must stay as they
     * are.
     */
    static final int ERR_PARAM = -2113404837;
    static final int ERR_CHANGE_PASS = -2113404834;
    static final int ERR_PRIVATE_KEY_PASSWORD = -2113404925;
    static final int ERR_SIGN = -2113404916;
    static final int ERR_VERIFY_SIGN = -2113404915;
    static final int ERR_DIGEST = -2113404914;
    static final int ERR_INVALID_CERT = -2113404913;
    static final int ERR_ENVELOPE = -2113404912;
    static final int ERR_CERT_EXPIRED = -2113404910;
    static final int ERR_VERIFY_CERT_CHAIN = -2113404907;
    static final int ERR_CERT_REVOKED = -2113404906;
    static final int ERR_INVALID_CRL = -2113404905;
    static final int ERR_CONNECT_OCSP = -2113404904;
    static final int ERR_SYN_CRYPT = -2113404897;
    static final int ERR_GET_CERT_INFO = -2113404896;
    static final int ERR_INVALID_PRIVATE_KEY = -2113404888;
    static final int ERR_OID_NOT_FOUND = -2113404877;
    static final int ERR_INVALID_OID = -2113404882;
    static final int ERR_PRIKEY_NOT_LOAD = -2113404874;
    static final int ERR_GEN_KEYPAIR = -2113404864;
    static final int ERR_ENCODE_PKCS10 = -2113404862;
    static final int ERR_DECODE_PRIKEY = -2113404857;

    /** GM/T 0006 ids of the symmetric calls. */
    static final int SGD_SM4_ECB = 0x401;
    static final int SGD_SM4_CBC = 0x402;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A failure carrying the engine code to answer with. */
    static final class Failure extends Exception {
        final int code;

        Failure(int code, Throwable cause) {
            super(cause);
            this.code = code;
        }
    }

    private ScskSoftEngine() {
    }

    static String reply(int code, String data) {
        try {
            // A null data is written as "" so every reply carries both keys.
            return new JSONObject().put("code", code).put("data", data == null ? "" : data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers one JSON request {"type":N,...}. */
    static String cci(String request) {
        try {
            JSONObject in = new JSONObject(request);
            // A missing "type" reads as 0, which reaches the default branch and answers ERR_PARAM.
            return reply(0, dispatch(in.optInt("type"), in));
        } catch (Failure f) {
            return reply(f.code, "");
        } catch (JSONException | RuntimeException e) {
            return reply(ERR_PARAM, "");
        }
    }

    private static String dispatch(int type, JSONObject in) throws Failure, JSONException {
        // A missing pin reads as an empty string and is used as the PIN.
        String pin = in.optString("pin");
        switch (type) {
            case 600:
                // A modlen of 0 is what selects the EC branch in newKeyPair.
                return newKeyPair("EC", 0, pin);
            case 606:
                return newKeyPair("RSA", in.optInt("modlen", 2048), pin);
            case 605:
                // Only checks that the PIN opens the blob. On success the data is empty.
                unlock(in.optString("prikey"), pin, ERR_PRIVATE_KEY_PASSWORD);
                return "";
            case 609:
                // A wrong old PIN answers ERR_CHANGE_PASS, not ERR_PRIVATE_KEY_PASSWORD.
                return rewrap(in.optString("prikey"), pin, in.optString("newPin"));
            case 602:
            case 608:
                return csr(unlock(in.optString("prikey"), pin, ERR_PRIVATE_KEY_PASSWORD),
                        in.optString("dn"), type == 602 ? 0 : in.optInt("signMethodID"));
            case 601:
            case 607:
                return sign(unlock(in.optString("prikey"), pin, ERR_PRIVATE_KEY_PASSWORD).getPrivate(),
                        b64tohex(in.optString("raw")), in.optInt("signMethodID"));
            case 701:
                // Type 701 takes a plain PKCS#8 key and no PIN.
                return sign(plainKey(in.optString("prikey")), b64tohex(in.optString("raw")),
                        in.optInt("signMethodID"));
            case 302:
                // A certificate that fails to parse answers with the code of the Failure that
                // ScskCertInfo.parse throws.
                return encodeEnvelope(b64tohex(in.optString("cert")), b64tohex(in.optString("raw")));
            case 603:
                return decodeEnvelope(unlock(in.optString("prikey"), pin, ERR_PRIVATE_KEY_PASSWORD).getPrivate(),
                        in.optString("prikeyinfo"), in.optString("raw"));
            default:
                throw new Failure(ERR_PARAM, null);
        }
    }

    private static String newKeyPair(String alg, int modlen, String pin) throws Failure, JSONException {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance(alg, BC);
            if (modlen > 0) {
                g.initialize(modlen);
            } else {
                g.initialize(new ECGenParameterSpec("sm2p256v1"));
            }
            KeyPair pair = g.generateKeyPair();
            // containerID is the upper-case hex of the SHA-1 of the public key encoding: 20 bytes
            // give 40 characters. It does not depend on the PIN.
            byte[] id = MessageDigest.getInstance("SHA-1", BC).digest(pair.getPublic().getEncoded());
            return new JSONObject().put("keypair", hex2b64(ScskKeyBlob.seal(pair, pin)))
                    .put("containerID", hex(id)).toString();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Failure(ERR_GEN_KEYPAIR, e);
        }
    }

    /** Opens a key blob; a wrong PIN answers wrongPinCode. */
    private static KeyPair unlock(String blobB64, String pin, int wrongPinCode) throws Failure {
        // A missing blob answers "not loaded" rather than "invalid".
        if (blobB64 == null || blobB64.isEmpty()) {
            throw new Failure(ERR_PRIKEY_NOT_LOAD, null);
        }
        try {
            return ScskKeyBlob.open(b64tohex(blobB64), pin);
        } catch (AEADBadTagException e) {
            throw new Failure(wrongPinCode, e);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Failure(ERR_INVALID_PRIVATE_KEY, e);
        }
    }

    private static String rewrap(String blobB64, String oldPin, String newPin) throws Failure {
        KeyPair pair = unlock(blobB64, oldPin, ERR_CHANGE_PASS);
        try {
            // Sealing again picks a new salt and nonce. The old blob still opens with the old PIN.
            return hex2b64(ScskKeyBlob.seal(pair, newPin));
        } catch (GeneralSecurityException e) {
            throw new Failure(ERR_CHANGE_PASS, e);
        }
    }

    /** The signature algorithm for a key; hashId is a GM/T 0006 hash id, alone or in its low byte. */
    private static String signAlg(java.security.Key key, int hashId) {
        if (!ScskKeyBlob.isRsa(key)) {
            return "SM3withSM2";
        }
        // Only the low byte counts: 0x10002 & 0xFF is 0x02, giving SHA1withRSA. Unknown ids fall
        // back to SHA-256.
        switch (hashId & 0xFF) {
            case 0x01:
                return "SM3withRSA";
            case 0x02:
                return "SHA1withRSA";
            default:
                return "SHA256withRSA";
        }
    }

    /** PKCS#10 for a slash DN such as "/C=CN/CN=name", Base64 DER. */
    private static String csr(KeyPair pair, String dn, int hashId) throws Failure {
        try {
            X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
            // "/C=CN/CN=name" splits into "", "C=CN" and "CN=name". The leading empty part is
            // skipped, and a '/' inside a value would split it.
            for (String part : dn.split("/")) {
                if (part.isEmpty()) {
                    continue;
                }
                // A part without '=' makes eq -1, so substring throws. An unknown attribute name
                // throws in attrNameToOID. Both answer ERR_ENCODE_PKCS10.
                int eq = part.indexOf('=');
                // The value is everything after the first '=', untrimmed: "CN=a=b" gives "a=b".
                name.addRDN(BCStyle.INSTANCE.attrNameToOID(part.substring(0, eq).trim()), part.substring(eq + 1));
            }
            byte[] der = new JcaPKCS10CertificationRequestBuilder(name.build(), pair.getPublic())
                    .build(new JcaContentSignerBuilder(signAlg(pair.getPrivate(), hashId)).setProvider(BC)
                            .build(pair.getPrivate()))
                    .getEncoded();
            return hex2b64(der);
        } catch (Exception e) {
            throw new Failure(ERR_ENCODE_PKCS10, e);
        }
    }

    /** Signs the message itself (the hash is taken here); Base64 signature, DER (r,s) for SM2. */
    private static String sign(PrivateKey key, byte[] message, int hashId) throws Failure {
        try {
            Signature s = Signature.getInstance(signAlg(key, hashId), BC);
            s.initSign(key);
            s.update(message);
            return hex2b64(s.sign());
        } catch (GeneralSecurityException e) {
            throw new Failure(ERR_SIGN, e);
        }
    }

    /** The key of a request without a PIN: Base64 PKCS#8, not a PIN-protected blob. */
    private static PrivateKey plainKey(String pkcs8B64) throws Failure {
        if (pkcs8B64 == null || pkcs8B64.isEmpty()) {
            throw new Failure(ERR_PRIKEY_NOT_LOAD, null);
        }
        try {
            // A key that fails to decode answers the same code as a missing one.
            return ScskKeyBlob.privateKey(b64tohex(pkcs8B64));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Failure(ERR_PRIKEY_NOT_LOAD, e);
        }
    }

    private static String encodeEnvelope(byte[] cert, byte[] content) throws Failure {
        // Outside the try, so a parse failure keeps the code that ScskCertInfo.parse gave it.
        java.security.PublicKey to = ScskCertInfo.parse(cert).getPublicKey();
        try {
            return hex2b64(ScskKeyBlob.envelope(content, to));
        } catch (GeneralSecurityException e) {
            throw new Failure(ERR_ENVELOPE, e);
        }
    }

    /**
     * Opens prikeyinfo (the encryption key's PKCS#8 in an envelope to the signing key, as a CA hands it
     * over) with the signing key, then the cipher with the encryption key. Base64 of the plain text.
     */
    private static String decodeEnvelope(PrivateKey signKey, String prikeyInfoB64, String cipherB64) throws Failure {
        PrivateKey encKey;
        try {
            // The two stages answer different codes: ERR_DECODE_PRIKEY for prikeyinfo,
            // ERR_ENVELOPE for the cipher.
            encKey = ScskKeyBlob.privateKey(ScskKeyBlob.openEnvelope(b64tohex(prikeyInfoB64), signKey));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Failure(ERR_DECODE_PRIKEY, e);
        }
        try {
            return hex2b64(ScskKeyBlob.openEnvelope(b64tohex(cipherB64), encKey));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Failure(ERR_ENVELOPE, e);
        }
    }

    static byte[] b64tohex(String b64) {
        // Malformed input throws IllegalArgumentException, which callers catch as a
        // RuntimeException.
        return Base64.decode(b64, Base64.NO_WRAP);
    }

    static String hex2b64(byte[] in) {
        return Base64.encodeToString(in, Base64.NO_WRAP);
    }

    static String hex(byte[] in) {
        StringBuilder sb = new StringBuilder();
        for (byte b : in) {
            // Two upper-case digits per byte: 0x0A gives "0A".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Digest by GM/T 0006 hash id: SM3 1, SHA1 2, SHA256 4; data = Base64. */
    static String digest(byte[] msg, int alg) {
        // Unlike signAlg, there is no low-byte masking: any id other than 1, 2 or 4 answers
        // ERR_DIGEST.
        String name = alg == 0x01 ? "SM3" : alg == 0x02 ? "SHA-1" : alg == 0x04 ? "SHA-256" : null;
        if (name == null) {
            return reply(ERR_DIGEST, "");
        }
        try {
            return reply(0, hex2b64(MessageDigest.getInstance(name, BC).digest(msg)));
        } catch (GeneralSecurityException e) {
            return reply(ERR_DIGEST, "");
        }
    }

    /**
     * Verifies a signature of the message with the certificate's key: SM3withSM2 for an SM2 key; for RSA
     * the hash from mode (2 or 0x10002 SHA1, 0x10001 SM3, else SHA256). Answers 0 or an engine code.
     */
    static int verifySignWithCert(byte[] cert, byte[] data, byte[] signature, int mode) {
        try {
            java.security.PublicKey key = ScskCertInfo.parse(cert).getPublicKey();
            // For an SM2 key the mode is ignored.
            String alg = !ScskKeyBlob.isRsa(key) ? "SM3withSM2"
                    : (mode == 0x02 || mode == 0x10002) ? "SHA1withRSA"
                    : mode == 0x10001 ? "SM3withRSA" : "SHA256withRSA";
            Signature s = Signature.getInstance(alg, BC);
            s.initVerify(key);
            s.update(data);
            return s.verify(signature) ? 0 : ERR_VERIFY_SIGN;
        } catch (Failure f) {
            return f.code;
        } catch (GeneralSecurityException | RuntimeException e) {
            return ERR_VERIFY_SIGN;
        }
    }

    /** SM4 with PKCS#5 padding, ECB (0x401) or CBC (0x402, the random iv before the cipher text). */
    static String symEncrypt(byte[] msg, int alg, byte[] key) {
        try {
            Cipher c = symCipher(alg);
            // Output is iv then cipher text: a 20-byte message pads to 32 bytes, so 48 bytes are
            // returned.
            if (alg == SGD_SM4_CBC) {
                byte[] iv = new byte[16];
                RANDOM.nextBytes(iv);
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
                byte[] body = c.doFinal(msg);
                byte[] out = new byte[16 + body.length];
                System.arraycopy(iv, 0, out, 0, 16);
                System.arraycopy(body, 0, out, 16, body.length);
                return reply(0, hex2b64(out));
            }
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
            return reply(0, hex2b64(c.doFinal(msg)));
        } catch (GeneralSecurityException | RuntimeException e) {
            return reply(ERR_SYN_CRYPT, "");
        }
    }

    /** Decrypts the raw cipher bytes of {@link #symEncrypt}; data = Base64 of the plain bytes. */
    static String symDecrypt(byte[] msg, int alg, byte[] key) {
        try {
            Cipher c = symCipher(alg);
            byte[] plain;
            if (alg == SGD_SM4_CBC) {
                // A message shorter than 16 bytes throws IllegalArgumentException here, and a key
                // that is not 16 bytes throws InvalidKeyException. Both answer ERR_SYN_CRYPT.
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(msg, 0, 16));
                plain = c.doFinal(msg, 16, msg.length - 16);
            } else {
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"));
                plain = c.doFinal(msg);
            }
            return reply(0, hex2b64(plain));
        } catch (GeneralSecurityException | RuntimeException e) {
            return reply(ERR_SYN_CRYPT, "");
        }
    }

    private static Cipher symCipher(int alg) throws GeneralSecurityException {
        if (alg == SGD_SM4_ECB) {
            return Cipher.getInstance("SM4/ECB/PKCS5Padding", BC);
        }
        if (alg == SGD_SM4_CBC) {
            return Cipher.getInstance("SM4/CBC/PKCS5Padding", BC);
        }
        // Callers answer any id other than 0x401 or 0x402 with ERR_SYN_CRYPT.
        throw new GeneralSecurityException("symmetric algorithm " + alg);
    }

    static String oidOrFail(String oid) throws Failure {
        try {
            // Returns the id in dotted form. A malformed string throws IllegalArgumentException.
            return new ASN1ObjectIdentifier(oid).getId();
        } catch (RuntimeException e) {
            throw new Failure(ERR_INVALID_OID, e);
        }
    }
}
