package com.alderel.caauth;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alipay.sdk.app.OpenAuthTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The CA's authentication services for the web pages: face check by a server-issued faceIdToken,
 * Alipay account authorisation and the carrier's local number check. env 1 is the test environment,
 * 2 the release one. Every result reaches the CaCallBack on the main thread.
 */
public class CaAuthSdk {
    public static final int ENV_TEST = 1;
    public static final int ENV_RELEASE = 2;
    //替换成自己的支付宝appid
    public static final String ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID";
    private static final String ALIPAY_SCHEME = "alderelcaauth";
    private static final String ALIPAY_AUTH_URL = "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&scope=auth_user&app_id=";

    /**
     * One instance per env value, any int included. Access is guarded by the synchronized
     * getInstance.
     */
    private static final Map<Integer, CaAuthSdk> instances = new HashMap<>();
    private final int env;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CaAuthSdk(int env) {
        this.env = env;
    }

    public static synchronized CaAuthSdk getInstance(int env) {
        CaAuthSdk sdk = instances.get(env);
        if (sdk == null) {
            sdk = new CaAuthSdk(env);
            instances.put(env, sdk);
        }
        return sdk;
    }

    /**
     * 人脸核验：不显示告知页，不申请权限（相机权限由调用方取得）
     */
    public void faceAuthFkWithoutNoticeAndPermission(final Activity activity, final String userId, final String faceIdToken,
                                                     final boolean showResult, final CaCallBack callBack) {
        // Even these immediate checks are posted, so the callback always runs later, on the main
        // thread. Codes: -1 for an empty token, -2 for a missing camera permission.
        if (TextUtils.isEmpty(faceIdToken)) {
            post(callBack, new ResultBean(-1, "faceIdToken为空", ""));
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            post(callBack, new ResultBean(-2, "未获取相机权限", ""));
            return;
        }
        // The verification runs on a worker thread; its ResultBean is posted back as is.
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(callBack, FaceIdService.verify(activity, env, faceIdToken));
            }
        }).start();
    }

    /**
     * 支付宝授权，成功时data为auth_code
     */
    public void aliPayAuth(Activity activity, final String state, final CaCallBack callBack) {
        Map<String, String> params = new HashMap<>();
        // The URL is the fixed auth address, then the app id, then "&state=" and the state text as
        // given.
        params.put("url", ALIPAY_AUTH_URL + ALIPAY_APP_ID + "&state=" + state);
        new OpenAuthTask(activity).execute(ALIPAY_SCHEME, OpenAuthTask.BizType.AccountAuth, params, new OpenAuthTask.Callback() {
            @Override
            public void onResult(int resultCode, String memo, Bundle bundle) {
                String authCode = bundle == null ? null : bundle.getString("auth_code");
                // OK without an auth_code counts as failure -1. Any other result code is passed
                // through with its memo, or "授权失败" when the memo is empty.
                if (resultCode == OpenAuthTask.OK && !TextUtils.isEmpty(authCode)) {
                    post(callBack, new ResultBean(0, "授权成功", authCode));
                } else {
                    post(callBack, new ResultBean(resultCode == OpenAuthTask.OK ? -1 : resultCode,
                            TextUtils.isEmpty(memo) ? "授权失败" : memo, ""));
                }
            }
        }, true);
    }

    /**
     * 本机号码认证，成功时data为运营商token
     */
    public void localMobileAuth(final Activity activity, final CaCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(callBack, LocalMobileService.getToken(activity, env));
            }
        }).start();
    }

    /**
     * Every result goes through the main-looper Handler, so callers never get it on a worker
     * thread.
     */
    private void post(final CaCallBack callBack, final ResultBean result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.caResult(result);
            }
        });
    }
}
