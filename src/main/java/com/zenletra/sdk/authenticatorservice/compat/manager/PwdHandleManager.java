package com.zenletra.sdk.authenticatorservice.compat.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.authenticatorservice.compat.entity.base.PasswordHandle;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.util.HexUtils;

import java.security.MessageDigest;

/**
 * Keeps the PIN or gesture password handle of one user (suid) in the app's private preferences.
 * The handle is the auth info of the software TA: verify returns the enrolled bytes unchanged.
 */
public class PwdHandleManager {
    private static final String PREFS_NAME = "ifaa_password_handle";

    private final Context context;
    private final byte[] suid;

    public PwdHandleManager(Context context, int authType, String transType, String userId) {
        this.context = context;
        // Example: authType 1, transType "pay" and user "u1" give the bytes of "1:pay:u1", in the
        // default charset.
        this.suid = (authType + ":" + transType + ":" + userId).getBytes();
    }

    public PwdHandleManager(Context context, byte[] token) {
        this.context = context;
        // Token form: the token bytes are used as the suid unchanged.
        this.suid = token;
    }

    /**
     * Makes a handle with a random salt, stores it and returns its encoding.
     */
    public byte[] enroll(byte[] pwd) throws AuthenticatorException {
        return calPwdHandle(pwd, true);
    }

    public byte[] calPwdHandle(byte[] pwd, boolean saltIsRandom) throws AuthenticatorException {
        PasswordHandle handle = new PasswordHandle(suid, pwd, saltIsRandom);
        byte[] encoded = handle.getEncoded();
        // Stored whether or not the salt is random, replacing any earlier handle of this suid.
        store(encoded);
        return encoded;
    }

    /**
     * The stored handle when pwd is the enrolled password, else null.
     */
    public byte[] verify(byte[] pwd) {
        byte[] storedBytes = load();
        PasswordHandle stored = new PasswordHandle();
        // A missing or unparsable stored handle, or an empty password, returns null before any
        // hashing.
        if (storedBytes == null || !stored.setPasswordHandle(storedBytes) || pwd == null || pwd.length < 1) {
            return null;
        }
        try {
            // The candidate is built from the stored handle, so only the two signatures need
            // comparing.
            PasswordHandle candidate = new PasswordHandle(suid, pwd, stored);
            // MessageDigest.isEqual takes the same time wherever the bytes differ.
            if (MessageDigest.isEqual(candidate.getSignature(), stored.getSignature())) {
                return storedBytes;
            }
        } catch (AuthenticatorException e) {
            AuthenticatorLOG.error(e);
        }
        return null;
    }

    public boolean importHandle(byte[] authInfo) {
        // Only bytes that parse as a handle are stored.
        if (!new PasswordHandle().setPasswordHandle(authInfo)) {
            return false;
        }
        store(authInfo);
        return true;
    }

    public boolean removedPasswordHandle() {
        // commit writes synchronously and reports whether the write succeeded.
        return getPrefs().edit().remove(getKey()).commit();
    }

    private void store(byte[] handle) {
        // Hex text, because preferences hold strings, not bytes.
        getPrefs().edit().putString(getKey(), HexUtils.toHexString(handle)).commit();
    }

    private byte[] load() {
        String hex = getPrefs().getString(getKey(), null);
        return hex == null ? null : HexUtils.hexStringToByteArray(hex);
    }

    private String getKey() {
        // The preference key is the hex of suid, so each suid has its own entry.
        return HexUtils.toHexString(suid);
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
