package com.zenletra.sdk.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSAUtils {

    public enum RSASignAlgorithm {
        /**
         * The JCA name for PKCS#1 v1.5 signatures over SHA-256.
         */
        SHA256_PKCS1_1_5("SHA256withRSA");

        private final String algorithm;

        RSASignAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    /**
     * Both parts are read as unsigned big-endian numbers.
     */
    public static PublicKey getPublicKey(byte[] n, byte[] e) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // Signum 1 keeps a leading byte of 0x80 or more from reading as negative. For example,
        // {0x80} is 128, not −128.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, e));
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    /**
     * Needs a CRT private key, which carries the public exponent.
     */
    public static PublicKey getPublicKey(RSAPrivateKey privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // A plain RSAPrivateKey holds only the modulus and private exponent, so the public
        // exponent can't be recovered.
        if (!(privateKey instanceof RSAPrivateCrtKey)) {
            throw new InvalidKeySpecException("public exponent unknown");
        }
        RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
        RSAPublicKeySpec spec = new RSAPublicKeySpec(crtKey.getModulus(), crtKey.getPublicExponent());
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    public static boolean verify(PublicKey publicKey, byte[] data, byte[] sign, String algorithm)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature signature = Signature.getInstance(algorithm);
        signature.initVerify(publicKey);
        signature.update(data);
        // A signature that doesn't match returns false. A malformed one may throw
        // SignatureException instead.
        return signature.verify(sign);
    }

    public static byte[] encrypt(PublicKey publicKey, byte[] data, String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        // The caller chooses the transformation, e.g. "RSA/ECB/PKCS1Padding". The data must fit in
        // one RSA block, or doFinal throws.
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}
