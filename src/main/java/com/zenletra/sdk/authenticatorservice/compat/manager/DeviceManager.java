package com.zenletra.sdk.authenticatorservice.compat.manager;

import android.content.Context;
import android.provider.Settings;

import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.util.HashUtils;
import com.zenletra.sdk.util.HexUtils;
import com.zenletra.sdk.util.RSAUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Device side of the software TA: the device id, the IFAA root trust that server certificates are
 * checked against, and the device signature and hardware (HMAC) keys held in EtasKeystore.
 */
public class DeviceManager {

    // IFAA root public key (RSA-2048, exponent 65537) that signs the servers' certificates: the
    // project's own root, whose private half only the stand-in IFAA server holds
    private static final String IFAA_ROOT_MODULUS = "a78f1e8242c0ee920324ff389c76a77e7fcbd9b5666c2f4902373ad3b707701e8461d018847fee017f67ae3a58287de5"
            + "5f219509ef2df1b07ca5e9addb1032c4902ee2d656e98282530e9284994fbb601e27542db89e26b5816d45461dcf7054"
            + "2b505e9b68dc302aa9c93d9342575df98f3f712fac45cc626ea91e5aeb71515cdd5facc845d75e83596349bdba8c371f"
            + "7ec9e5ab195c05fb7f445bcfbfcedd04aaf7934428f6029f44af41ff3d91e19190457feb78205577f15c63995273a12b"
            + "04d62669ad81d1b2ffe635c5290d4c948bb64b9e0afc7e4a1183bd296457a9988d0f7199247dd09c8788ca5de799012d"
            + "2c605461d3325769d2cfbb355f6e0271";
    /**
     * Together with the hex modulus above, this forms the root public key.
     */
    private static final BigInteger IFAA_ROOT_EXPONENT = BigInteger.valueOf(65537);

    /**
     * Stable ASCII id: hex SHA-256 of the Android id and the package name. Null without a context.
     */
    public static byte[] getDeviceId(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // On newer Android, ANDROID_ID is scoped to the app signing key and the user, so this
            // id changes if either changes.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The package name is mixed in so two apps on one device get different ids, e.g.
            // "<androidId>:com.example.app".
            String source = androidId + ":" + context.getPackageName();
            // A null Android id enters the hash as the text "null".
            byte[] hash = HashUtils.digest(HashUtils.HashAlgorithm.SHA256.getAlgorithm(), source.getBytes("UTF-8"));
            // 64 ASCII hex characters from the 32-byte digest.
            return HexUtils.toHexString(hash).getBytes("US-ASCII");
        } catch (Exception e) {
            AuthenticatorLOG.error(e);
            return null;
        }
    }

    /**
     * Checks the root's SHA256withRSA signature over a server certificate (len|n|len|e).
     */
    public static boolean verifyServer(byte[] certChain, byte[] sign) {
        // A null certificate or signature counts as not verified.
        if (certChain == null || sign == null) {
            return false;
        }
        try {
            PublicKey rootKey = RSAUtils.getPublicKey(HexUtils.hexStringToByteArray(IFAA_ROOT_MODULUS),
                    IFAA_ROOT_EXPONENT.toByteArray());
            return RSAUtils.verify(rootKey, certChain, sign,
                    RSAUtils.RSASignAlgorithm.SHA256_PKCS1_1_5.getAlgorithm());
        } catch (Exception e) {
            AuthenticatorLOG.error(e);
            // Any parse or crypto error also counts as not verified.
            return false;
        }
    }

    public static boolean isDeviceKeyExist() {
        return isKeyEntry(EtasKeystore.RegisterKeyAlias.IFAA_DEVICE_SIGNATURE_KEY);
    }

    public static boolean isHwKeyExist() {
        return isKeyEntry(EtasKeystore.RegisterKeyAlias.IFAA_DEVICE_HW_KEY);
    }

    static boolean isKeyEntry(String alias) {
        try {
            // Key store errors read as a missing key, so callers cannot tell an absent key from an
            // unreadable one.
            return EtasKeystore.isKeyEntry(alias);
        } catch (Exception e) {
            AuthenticatorLOG.error(e);
            return false;
        }
    }

    /**
     * "EC" or "RSA", the algorithm of the device signature key.
     */
    public static String getKeyAlgorithm() throws GeneralSecurityException, IOException, AuthenticatorException {
        return EtasKeystore.getPrivateKey(EtasKeystore.RegisterKeyAlias.IFAA_DEVICE_SIGNATURE_KEY).getAlgorithm();
    }

    public static byte[] signData(String keyAlg, byte[] data) throws GeneralSecurityException, IOException {
        return EtasKeystore.sign(EtasKeystore.RegisterKeyAlias.IFAA_DEVICE_SIGNATURE_KEY, signAlgorithm(keyAlg), data);
    }

    static String signAlgorithm(String keyAlg) {
        // Any name containing "EC" picks ECDSA and every other name picks RSA; a null keyAlg
        // throws NullPointerException.
        return keyAlg.contains("EC") ? "SHA256withECDSA" : "SHA256withRSA";
    }

    /**
     * HMAC-SHA256 with the hardware key: the same data always gives the same bytes.
     */
    public static byte[] signByHwKey(byte[] data) throws GeneralSecurityException, IOException, AuthenticatorException {
        SecretKey hwKey = EtasKeystore.getSecretKey(EtasKeystore.RegisterKeyAlias.IFAA_DEVICE_HW_KEY);
        // A missing key raises an error rather than giving null, so no MAC is made without the
        // key.
        if (hwKey == null) {
            throw new AuthenticatorException("hardware key not found");
        }
        // The output is 32 bytes whatever the data length.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(hwKey);
        return mac.doFinal(data);
    }

    /**
     * Imports a PKCS#8 private key as the device signature key.
     */
    public static boolean importDeviceKey(byte[] pkcs8) {
        try {
            // Stored under the alias that signData and getKeyAlgorithm read.
            EtasKeystore.importKeyPair(EtasKeystore.RegisterKeyAlias.IFAA_DEVICE_SIGNATURE_KEY, pkcs8);
            return true;
        } catch (Exception e) {
            // False on failure; the cause goes only to the log.
            AuthenticatorLOG.error(e);
            return false;
        }
    }

    public static boolean importHwKey(byte[] hwKey) {
        try {
            // HmacSHA256 here must match the Mac algorithm used in signByHwKey.
            EtasKeystore.importSecretKey(EtasKeystore.RegisterKeyAlias.IFAA_DEVICE_HW_KEY, "HmacSHA256", hwKey);
            return true;
        } catch (Exception e) {
            AuthenticatorLOG.error(e);
            return false;
        }
    }
}
