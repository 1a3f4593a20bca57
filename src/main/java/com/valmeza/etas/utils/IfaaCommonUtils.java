package com.valmeza.etas.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.callback.IfaaHttpCallback;

/**
 * Small helpers of the IFAA client.
 */
public class IfaaCommonUtils {

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isBlank(String str) {
        // Whitespace-only text counts as blank: "  " gives true.
        return str == null || str.trim().length() == 0;
    }

    /**
     * The app's identity on the server's whitelist: its package name.
     */
    public static String getApplicationID(Context context) {
        return getPackageName(context);
    }

    public static String getPackageName(Context context) {
        // A null context gives null rather than an exception.
        return context == null ? null : context.getPackageName();
    }

    public static boolean checkPermission(Context context, String permission) {
        // Passes when either the calling process or this app holds the permission. A null context
        // gives false.
        return context != null
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sends the request on a worker thread: the client does blocking network I/O and the flows are
     * started from the caller's (often the main) thread.
     */
    public static void ifaaClientExcute(final IfaaClient ifaaClient, final IfaaRequestBaseInfo ifaaRequestBaseInfo,
                                        final IfaaHttpCallback ifaaHttpCallback) {
        // Each request gets a new thread, not a pooled one. The callback runs on that thread, so
        // any UI work inside it must be posted to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ifaaClient.execute(ifaaRequestBaseInfo, ifaaHttpCallback);
            }
        }, "ifaa_http").start();
    }
}
