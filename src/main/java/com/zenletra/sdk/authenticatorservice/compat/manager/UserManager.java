package com.zenletra.sdk.authenticatorservice.compat.manager;

import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.authenticatorservice.compat.constants.KeyType;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.util.HexUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

/**
 * The per-user signing keys of the software TA, one key pair per user token, held in EtasKeystore.
 */
public class UserManager {
    /**
     * Each user token gets its own keystore alias: this prefix plus the token in lowercase hex.
     * For example, token {0x01, 0xAB} gives "ifaa.user.01ab".
     */
    private static final String USER_KEY_ALIAS_PREFIX = "ifaa.user.";

    private static String getAlias(byte[] token) {
        return USER_KEY_ALIAS_PREFIX + HexUtils.toHexString(token);
    }

    public static boolean isKeyEntry(byte[] token) {
        // A null or empty token reports no key without a keystore lookup.
        if (token == null || token.length < 1) {
            return false;
        }
        // Uses the same alias that EtasKeystore creates and deletes, so both sides must keep
        // building it through getAlias.
        return DeviceManager.isKeyEntry(getAlias(token));
    }

    public static void genKeyPair(byte[] token, KeyType keyType) throws GeneralSecurityException, IOException, AuthenticatorException {
        // Every key type other than KEY_ECDSA256 gets an RSA pair.
        if (keyType == KeyType.KEY_ECDSA256) {
            EtasKeystore.genEcKeyPair(getAlias(token));
        } else {
            EtasKeystore.genRsaKeyPair(getAlias(token));
        }
    }

    public static PublicKey getPubkey(byte[] token) throws GeneralSecurityException, IOException {
        return EtasKeystore.getPublicKey(getAlias(token));
    }

    public static String getKeyAlgorithm(byte[] token) throws GeneralSecurityException, IOException, AuthenticatorException {
        // The algorithm name comes from the stored private key, not from the requested key type.
        return EtasKeystore.getPrivateKey(getAlias(token)).getAlgorithm();
    }

    public static byte[] sign(String keyAlg, byte[] token, byte[] data) throws GeneralSecurityException, IOException {
        return EtasKeystore.sign(getAlias(token), DeviceManager.signAlgorithm(keyAlg), data);
    }

    public static void deleteKeyPair(byte[] token) throws GeneralSecurityException, IOException, AuthenticatorException {
        EtasKeystore.deleteKeyEntry(getAlias(token));
    }

    /**
     * Imports a PKCS#8 private key as the token's user key.
     */
    public static boolean importKeyPair(byte[] token, byte[] pkcs8) {
        try {
            EtasKeystore.importKeyPair(getAlias(token), pkcs8);
            return true;
        } catch (Exception e) {
            AuthenticatorLOG.error(e);
            return false;
        }
    }
}
