package com.tencent.could.huiyansdk.api;

import android.content.Context;

import com.tencent.could.huiyansdk.entity.AuthInfo;

/**
 * Stand-in for the face-liveness SDK's entry point: holds the context the host hands in and the
 * current authentication's state.
 */
public class ApiManager {
    private static final ApiManager INSTANCE = new ApiManager();

    public Context context;
    public AuthInfo authInfo = new AuthInfo();

    public static ApiManager getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }
}
