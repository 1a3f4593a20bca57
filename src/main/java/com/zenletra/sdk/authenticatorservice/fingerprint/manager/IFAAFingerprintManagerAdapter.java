package com.zenletra.sdk.authenticatorservice.fingerprint.manager;

import android.content.Context;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone's fingerprint sensor. One instance holds the running scan, so any authenticator can
 * cancel it.
 */
public class IFAAFingerprintManagerAdapter {
    private static volatile IFAAFingerprintManagerAdapter sInstance;
    private final FingerprintManager mFingerprintManager;
    /**
     * Signal and callback of the latest scan only. A new authenticate replaces both, so cancel
     * reaches just that scan.
     */
    private CancellationSignal mSignal;
    private FingerprintManager.AuthenticationCallback mCallback;

    private IFAAFingerprintManagerAdapter(Context context) {
        // The service may be absent. isHardwareDetected and hasEnrolledFingerprints then report
        // false.
        mFingerprintManager = (FingerprintManager) context.getApplicationContext()
                .getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public static IFAAFingerprintManagerAdapter getInstance(Context context) {
        if (sInstance == null) {
            synchronized (IFAAFingerprintManagerAdapter.class) {
                if (sInstance == null) {
                    sInstance = new IFAAFingerprintManagerAdapter(context);
                }
            }
        }
        return sInstance;
    }

    public boolean isHardwareDetected() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return mFingerprintManager != null && mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Names the set of enrolled fingers; it changes when a finger is added or removed.
     */
    public byte[] getFingerprintSetId() {
        List<Integer> ids = new ArrayList<>();
        for (Fingerprint fingerprint : mFingerprintManager.getEnrolledFingerprints()) {
            ids.add(fingerprint.getBiometricId());
        }
        // Sorted so enrolment order can't change the id. For example, ids 7 and 3 give "fpset[3,
        // 7]".
        Collections.sort(ids);
        return ("fpset" + ids).getBytes();
    }

    /**
     * Starts a scan; its events go to callback until one ends it.
     */
    public synchronized void authenticate(FingerprintManager.AuthenticationCallback callback) {
        mSignal = new CancellationSignal();
        mCallback = callback;
        mFingerprintManager.authenticate(null, mSignal, 0, callback, null);
    }

    /**
     * Stops the running scan and reports it cancelled.
     */
    public void cancel() {
        FingerprintManager.AuthenticationCallback callback;
        // The callback is taken and cleared under the lock, then called outside it. A second
        // cancel therefore reports nothing, and no callback runs while the lock is held.
        synchronized (this) {
            callback = mCallback;
            mCallback = null;
            if (mSignal != null) {
                mSignal.cancel();
                mSignal = null;
            }
        }
        if (callback != null) {
            // An explicit cancel error, so a waiting scan ends even if the system sends no event
            // of its own.
            callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "canceled");
        }
    }
}
