package com.zenletra.sdk.auth;

import android.util.Log;

/**
 * Log wrapper of the SDK. A null tag or message is logged as "null" rather than passed on,
 * because android.util.Log rejects a null message.
 */
public class AuthenticatorLOG {
    /**
     * IFAA_FACE keeps face-path lines apart from the general IFAA stream.
     */
    private static final String TAG = "IFAA";
    private static final String FACE_TAG = "IFAA_FACE";

    public static void info(String tag, String msg) {
        Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    /**
     * Single-argument overloads log under TAG.
     */
    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(Throwable e) {
        // The throwable goes as the third argument so its stack trace is logged; String.valueOf
        // turns a null e into "null".
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void faceInfo(String msg) {
        info(FACE_TAG, msg);
    }

    public static void faceInfo(Throwable e) {
        Log.i(FACE_TAG, String.valueOf(e), e);
    }

    public static void faceErr(String msg) {
        error(FACE_TAG, msg);
    }
}
