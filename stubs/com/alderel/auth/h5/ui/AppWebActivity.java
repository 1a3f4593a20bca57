package com.alderel.auth.h5.ui;

import android.app.Activity;

import com.alderel.auth.h5.util.AuthCallBack;

/**
 * Placeholder for the project's own AppWebActivity (src/main, still left out of the build with its own
 * issue), so that CaAuthUi.startAppActivity compiles. It holds only the member CaAuthUi calls.
 * Delete this file when AppWebActivity joins the build.
 */
public class AppWebActivity extends Activity {

    public void setAuthCallBack(AuthCallBack authCallBack) {
    }
}
