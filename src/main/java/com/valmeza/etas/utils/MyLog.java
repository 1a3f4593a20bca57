package com.valmeza.etas.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Log of the IFAA client, one tag; debug lines only for a debuggable app. Null messages are allowed.
 */
public class MyLog {
    private static final String TAG = "ETAS";
    /**
     * Starts true, so debug lines print before init runs. init with a null context leaves the flag
     * unchanged.
     */
    private static boolean debuggable = true;

    public static void init(Context context) {
        if (context != null && context.getApplicationInfo() != null) {
            debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public static void debug(String msg) {
        if (debuggable) {
            // String.valueOf turns null into "null", so Log never receives a null message.
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
