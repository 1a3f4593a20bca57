/*
 * Hosts a WebView page and gives its script a JSON bridge named androidJS, through which the page
 * asks native code to run actions. These cover face, mobile-number and state-based authorization
 * through CaAuthSdk, payments through AliPayUtil and WxPayUtil, certificate storage and crypto
 * through SpUtil and SafeEngineUtil, and device and user details. Intent extras supply the start
 * URL, the environment flag, user fields and a cookie map, and the cookies are set before the
 * first load. Synchronous actions return a JSON string straight to the calling script.
 * Asynchronous ones store the page's callback name and id in shared fields, and SDK callbacks
 * later call that function through evaluateJavascript. The authCompletion action ends the flow by
 * handing code and state to the caller or to the static AuthCallBack.
 */
package com.alderel.auth.h5.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alderel.alipay.AliPayCallBack;
import com.alderel.alipay.AliPayUtil;
import com.alderel.alipay.CallBackBean;
import com.alderel.auth.h5.R;
import com.alderel.auth.h5.util.AuthCallBack;
import com.alderel.auth.h5.util.AuthResultBean;
import com.alderel.auth.h5.util.CaAuthUi;
import com.alderel.auth.h5.util.CommonConst;
import com.alderel.auth.h5.util.CommonUtil;
import com.alderel.auth.h5.util.JsonUtil;
import com.alderel.caauth.CaAuthSdk;
import com.alderel.caauth.CaCallBack;
import com.alderel.caauth.ResultBean;
import com.alderel.scsk.ScskResultException;
import com.alderel.util.CertBean;
import com.alderel.util.CommonValue;
import com.alderel.util.SafeEngineUtil;
import com.alderel.util.SpUtil;
import com.alderel.wxpay.WxCallBack;
import com.alderel.wxpay.WxPayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthWebActivity extends Activity {
    /**
     * Static, so every instance shares one listener; the constructor and setter on any instance
     * replace it for all. It is read only in authCompletion, and only when the activity was
     * started without a result request.
     */
    private static AuthCallBack authCallBack;
    /**
     * JavaScript function name from the most recent asynchronous request. faceAuth, aliPayAuth,
     * localMobileAuth, aliPay and wxPay each overwrite it. A result that arrives after a later
     * request has started therefore goes to the later request's function.
     */
    private String callBack = "";

    /**
     * Echoed inside every callback payload so the page can match a reply to its request;
     * overwritten together with callBack.
     */
    private String callBackId = "";

    private ProgressDialog progressDialog = null;
    WebView webView;
    /**
     * Starts from the "mode" extra, with false (test environment) when the extra is absent. An
     * aliPayAuth request carrying "release" overwrites it, and localMobileAuth reads it, so an
     * earlier aliPayAuth decides the environment of a later localMobileAuth.
     */
    private boolean isRelease = false;
    /**
     * The start page, and also the reference host in shouldOverrideUrlLoading that decides which
     * links stay inside the WebView.
     */
    private String URL = "";
    /**
     * name, idNumber and phone keep "" unless the matching extra is non-empty; getUserInfo returns
     * them to the page.
     */
    private String name = "";
    private String idNumber = "";
    private String phone = "";
    private static final int CAPTURE_CODE = 0;

    /**
     * The no-argument constructor is the one the framework uses when the activity is launched from
     * an Intent.
     */
    public AuthWebActivity() {

    }

    /**
     * Writes the shared static field, so the listener stays in effect for whatever instance the
     * system later creates from an Intent.
     */
    public AuthWebActivity(AuthCallBack authCallBack) {
        this.authCallBack = authCallBack;
    }

    public AuthCallBack getAuthCallBack() {
        return authCallBack;
    }

    public void setAuthCallBack(AuthCallBack authCallBack) {
        this.authCallBack = authCallBack;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ca_auth_web);

        // Each string field is replaced only when its extra is non-empty, so a missing or empty
        // extra leaves the "" default. A missing url extra therefore loads "".
        isRelease = getIntent().getBooleanExtra("mode", false);
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            URL = url;
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("name"))) {
            name = getIntent().getStringExtra("name");
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("idNumber"))) {
            idNumber = getIntent().getStringExtra("idNumber");
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("phone"))) {
            phone = getIntent().getStringExtra("phone");
        }

        // Null when the caller put no "map" extra; the check below guards that before cookies are
        // written.
        map = (HashMap) getIntent().getSerializableExtra("map");

        // Order matters: the client and bridge are attached and settings applied before loadUrl,
        // and cookies are stored first so the first request carries them.
        initWebView();

        initWebViewSettings();
        if (map != null && map.size() > 0) {
            setCookies(URL, map);
        }
        webView.loadUrl(URL);
    }



    /**
     * Cookie name/value pairs from the launching Intent, used only in onCreate.
     */
    HashMap map;

    /**
     * Joins every entry into one "key=value;" string and then passes it on to synCookies. For
     * example {a=1, b=2} becomes "a=1;b=2;", though HashMap iteration order is not fixed. A value
     * that itself contains ';' is split into separate pieces by synCookies.
     */
    private void setCookies(String url, HashMap map) {
        String strCookies = "";
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) it.next();
            strCookies += entry.getKey() + "=" + entry.getValue() + ";";
        }
        synCookies(url, strCookies);
    }

    /**
     * Splits the joined string back into single cookies and sets each one against the page URL.
     * String.split drops the trailing empty piece left by the final ';'. flush() writes the store
     * to disk, and any exception is ignored so a cookie failure does not stop the page from
     * loading.
     */
    private void synCookies(String url, String cookie) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (String oneCookie : cookie.split(";")) {
                cookieManager.setCookie(url, oneCookie);
            }
            cookieManager.flush();
        } catch (Exception e) {

        }

    }

    /**
     * Registers JsInteration under the name androidJS, so page script calls
     * window.androidJS.nativeMethod(jsonText).
     */
    private void initWebView() {
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(client);
        webView.addJavascriptInterface(new JsInteration(), "androidJS");
    }

    /**
     * Builds the face-auth reply: code 0 gives a success carrying resultReason as its message, and
     * any other code gives a failure carrying that code. JSONObject.quote turns the JSON into a
     * JavaScript string literal, so the page function receives text to parse. For example, with
     * callBack "onFace" the script becomes onFace("{\"...\"}"). The ValueCallback ignores the
     * script's return value.
     */
    private void faceAuthFinishResult(int code, String resultReason) {
        String jsonString;
        if (code == 0) {
            jsonString = JsonUtil.getJsonSuccessWithoutDataWithCallBackId(resultReason, callBackId);
        } else {
            jsonString = JsonUtil.getJsonFailWithCallBackIdAndCode(resultReason, callBackId, code);
        }
        final String script = callBack + "(" + JSONObject.quote(jsonString) + ")";

        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    /**
     * Only the string "0" counts as success, and authCode is then added to the payload. Any other
     * code becomes a failure with the fixed code -1, so the original SDK code is not passed on.
     * The aliPay and wxPay actions also route their results through here.
     */
    private void aliPayAuthResult(String code, String resultReason, String authCode) {
        String jsonString;
        if (code.equals("0")) {
            jsonString = JsonUtil.getJsonSuccessWithoutDataWithCallBackIdAndAuthCode(resultReason, callBackId, authCode);
        } else {
            jsonString = JsonUtil.getJsonFailWithCallBackIdAndCode(resultReason, callBackId, -1);
        }
        final String script = callBack + "(" + JSONObject.quote(jsonString) + ")";

        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    /**
     * Same pattern as aliPayAuthResult, except that a success carries the mobile token; failures
     * are reported with -1.
     */
    private void localMobileAuthResult(String code, String resultReason, String mobileToken) {
        String jsonString;
        if (code.equals("0")) {
            jsonString = JsonUtil.getJsonSuccessWithoutDataWithCallBackIdAndMobileToken(resultReason, callBackId, mobileToken);
        } else {
            jsonString = JsonUtil.getJsonFailWithCallBackIdAndCode(resultReason, callBackId, -1);
        }
        final String script = callBack + "(" + JSONObject.quote(jsonString) + ")";
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    private void phoneResult(String mobileToken) {
        String jsonString = JsonUtil.getJsonSuccessWithoutDataWithCallBackId(mobileToken, callBackId);

        final String script = callBack + "(" + JSONObject.quote(jsonString) + ")";
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    /**
     * JavaScript must be on for the bridge and page to work. LOAD_NO_CACHE makes each load come
     * from the network. DOM storage serves the page's localStorage. 1024 * 1024 * 5 sets the app
     * cache limit to 5,242,880 bytes.
     */
    private void initWebViewSettings() {
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAppCacheMaxSize(1024 * 1024 * 5);
    }


    public class JsInteration {
        @JavascriptInterface
        public String nativeMethod(String content) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                return dealJson(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "";
        }
    }

    /**
     * Dispatches on the "action" key and returns the reply as a JSON string. Synchronous actions
     * fill result or return a failure early. Asynchronous actions return "" at once and report
     * later through the stored callback. An unknown action also returns "", while a message with
     * no "action" key gets a failure.
     */
    private String dealJson(final JSONObject jsonObject) {
        String result = "";
        if (jsonObject.has("action")) {
            final String actionName = jsonObject.optString("action");
            // finish() is posted to the UI thread because this code runs on the bridge thread.
            if (actionName.equals("back")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else if (actionName.equals("faceAuth")) {
                // The callback name is required. Without it the user sees a toast and the page
                // gets "" back instead of a failure JSON.
                if (jsonObject.has("callback")) {
                    callBack = jsonObject.optString("callback");
                    callBackId = jsonObject.optString("callbackId");
                } else {
                    CommonUtil.showToast(AuthWebActivity.this, "无回调地址");
                    return result;
                }
                // Without "params" nothing is started and "" is returned, although the callback
                // fields have already been replaced.
                if (jsonObject.has("params")) {
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        // With urlString a separate authentication screen is opened.
                        // onActivityResult reports request code 1 to the callback stored here.
                        if (params.has("urlString")) {
                            callBack = jsonObject.optString("callback");
                            callBackId = jsonObject.optString("callbackId");
                            String urlString = params.optString("urlString");
                            CaAuthUi.startAuthActivity(AuthWebActivity.this, urlString);
                        } else {

                            callBack = jsonObject.optString("callback");
                            callBackId = jsonObject.optString("callbackId");
                            String faceId = "";

                            // faceIdToken and release are both required; a missing one returns a
                            // failure at once. In that case the callback fields stay overwritten
                            // but are never called.
                            if (params.has("faceIdToken")) {
                                faceId = params.optString("faceIdToken");
                            } else {
                                return JsonUtil.getJsonFail("faceId为空");
                            }
                            String release = "";
                            if (params.has("release")) {
                                release = params.optString("release");
                            } else {
                                return JsonUtil.getJsonFail("release为空");
                            }
                            // "1" selects ENV_RELEASE and any other value ENV_TEST. Unlike
                            // aliPayAuth, this choice is not stored in isRelease. A result code of
                            // 0 passes the SDK data as the success message, and any other code
                            // passes its message and code.
                            CaAuthSdk.getInstance(release.equals("1") ? CaAuthSdk.ENV_RELEASE : CaAuthSdk.ENV_TEST).faceAuthFkWithoutNoticeAndPermission(AuthWebActivity.this, "", faceId, false, new CaCallBack() {
                                @Override
                                public void caResult(ResultBean result) {
                                    if (result.getCode() == 0) {
                                        faceAuthFinishResult(0, result.getData());
                                    } else {
                                        faceAuthFinishResult(result.getCode(), result.getMsg());
                                    }

                                }
                            });

                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }
            } else if (actionName.equals("aliPayAuth")) {
                if (jsonObject.has("callback")) {
                    callBack = jsonObject.optString("callback");
                    callBackId = jsonObject.optString("callbackId");
                } else {
                    CommonUtil.showToast(AuthWebActivity.this, "无回调地址");
                    return result;
                }
                if (jsonObject.has("params")) {
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        String state = "";
                        // state is required; release is optional and, when present, overwrites
                        // isRelease for this and later requests, with "1" meaning release.
                        if (params.has("state")) {
                            state = params.optString("state");
                        } else {
                            return JsonUtil.getJsonFail("状态为空");
                        }
                        if (params.has("release")) {
                            String release = params.optString("release");
                            if (release.equals("1")) {
                                isRelease = true;
                            } else {
                                isRelease = false;
                            }
                        }
                        CaAuthSdk.getInstance(isRelease ? CaAuthSdk.ENV_RELEASE : CaAuthSdk.ENV_TEST).aliPayAuth(AuthWebActivity.this, state, new CaCallBack() {
                            @Override
                            public void caResult(ResultBean resultBean) {
                                // On success the SDK data becomes the authCode in the payload; on
                                // failure an empty authCode is passed and aliPayAuthResult reports
                                // -1.
                                if (resultBean.getCode() == 0) {
                                    aliPayAuthResult("0", resultBean.getMsg(), resultBean.getData());
                                } else {
                                    aliPayAuthResult(resultBean.getCode() + "", resultBean.getMsg(), "");
                                }
                            }
                        });
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }
            }else if(actionName.equals("authCompletion")){
                if (jsonObject.has("params")) {
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        String state = "";
                        if(!params.has("code")){
                            return JsonUtil.getJsonFail("状态码为空");
                        }
                        String code = params.optString("code");
                        if(params.has("state")){
                            state = params.optString("state");
                        }
                        final String finalCode = code;
                        final String finalState = state;
                        // Set before the delayed finish so onDestroy does not replace the OK
                        // result with RESULT_CANCELED.
                        authSuccess = true;
                        // After a 500 ms delay, puts code and state into the launching Intent, so
                        // the caller also sees the original extras. It then sets RESULT_OK and
                        // finishes. The listener fires only when getCallingActivity() is null,
                        // meaning the activity was started without a result request, so the result
                        // goes to one receiver or the other.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = getIntent();
                                intent.putExtra("code", finalCode);
                                intent.putExtra("state", finalState);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                                if (authCallBack != null && getCallingActivity() == null) {
                                    authCallBack.authResult(new AuthResultBean(finalState, finalCode));
                                }
                            }
                        }, 500);
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }
            } else if (actionName.equals("localMobileAuth")) {
                // Needs only a callback, not params. The environment comes from isRelease, which
                // the "mode" extra or an earlier aliPayAuth set. On success the SDK data is sent
                // back as the mobile token.
                if (jsonObject.has("callback")) {
                    callBack = jsonObject.optString("callback");
                    callBackId = jsonObject.optString("callbackId");
                } else {
                    CommonUtil.showToast(AuthWebActivity.this, "无回调地址");
                    return result;
                }
                CaAuthSdk.getInstance(isRelease ? CaAuthSdk.ENV_RELEASE : CaAuthSdk.ENV_TEST).localMobileAuth(AuthWebActivity.this, new CaCallBack() {
                    @Override
                    public void caResult(ResultBean resultBean) {
                        if (resultBean.getCode() == 0) {
                            localMobileAuthResult("0", resultBean.getMsg(), resultBean.getData());
                        } else {
                            localMobileAuthResult(resultBean.getCode() + "", resultBean.getMsg(), "");
                        }
                    }
                });
            } else if (actionName.equals("deviceInfo")) {
                // Values are paired with CommonConst.DEVICE_INFO_LIST by position, so their order
                // must match that key array. version and appName are fixed literals here.
                String androidID = CommonUtil.getDeviceId(this);
                String version = "0.3.1";
                String appName = "个人多源SDK";
                String os = "android";
                String systemVersion = Build.VERSION.RELEASE;
                String model = Build.MODEL;
                String brand = Build.BRAND;
                String[] keyList = CommonConst.DEVICE_INFO_LIST;
                String[] valueList = new String[]{androidID, version, appName, os, systemVersion, model, brand};
                result = JsonUtil.getJsonListSuccess("获取设备信息集合成功", keyList, valueList);
            } else if (actionName.equals("getUserInfo")) {
                // Pairs name, idNumber and phone by position with CommonConst.USER_INFO_LIST.
                String[] keyList = CommonConst.USER_INFO_LIST;
                String[] valueList = new String[]{name, idNumber, phone};
                result = JsonUtil.getJsonListSuccess("获取用户信息成功", keyList, valueList);
            } else if (actionName.equals("setEnvConfiguration")) {
                // Stores the flag in SpUtil under SP_KEY_IS_RELEASE, where "1" means true. This
                // activity's isRelease field is not changed. A missing "params" or "release" gives
                // a failure.
                if (jsonObject.has("params")) {
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("release")) {
                            SpUtil.getInstance(this).setBoolean(CommonValue.SP_KEY_IS_RELEASE, obParams.optString("release").equals("1"));
                        } else {
                            return JsonUtil.getJsonFail("是否正式环境为空");
                        }
                        result = JsonUtil.getJsonSuccessWithoutData("设置环境成功");

                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }

            } else if (actionName.equals("generateP10")) {
                // pin, commonName and algorithmType are all required. A non-empty data[0] means
                // success, with data[0] as the new container id and data[1] as the P10 request.
                // Otherwise data[1] holds the failure message. A ScskResultException is answered
                // with its message and error code.
                if (jsonObject.has("params")) {
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        String pin = "";
                        if (obParams.has("pin")) {
                            pin = obParams.optString("pin");
                        } else {
                            return JsonUtil.getJsonFail("证书密码为空");
                        }
                        String commonName = "";
                        if (obParams.has("commonName")) {
                            commonName = obParams.optString("commonName");
                        } else {
                            return JsonUtil.getJsonFail("姓名为空");
                        }
                        String algorithmType = "";
                        if (obParams.has("algorithmType")) {
                            algorithmType = obParams.optString("algorithmType");
                        } else {
                            return JsonUtil.getJsonFail("证书类型为空");
                        }
                        String[] data = SafeEngineUtil.generateP10(this, pin, commonName, algorithmType);
                        if (!TextUtils.isEmpty(data[0])) {
                            String[] keyList = new String[]{"containerId", "P10"};
                            String[] valueList = new String[]{data[0], data[1]};
                            result = JsonUtil.getJsonListSuccess("生成p10成功", keyList, valueList);
                        } else {
                            result = JsonUtil.getJsonFail(data[1]);
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }catch (ScskResultException e) {
                        return JsonUtil.getJsonFailWithCode(e.getMessage(),e.getErrorCode());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("verifyPin")) {
                if (jsonObject.has("params")) {
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        String pin = "";
                        if (obParams.has("pin")) {
                            pin = obParams.optString("pin");
                        } else {
                            return JsonUtil.getJsonFail("证书密码为空");
                        }
                        String containerId = "";
                        if (obParams.has("containerId")) {
                            containerId = obParams.optString("containerId");
                        } else {
                            return JsonUtil.getJsonFail("containerId为空");
                        }
                        // Stored values are keyed as a constant prefix plus containerId; for
                        // container "c1" the private key sits under SP_KEY_PRIVATE_KEY + "c1" and
                        // is decrypted on read.
                        String scsk = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId);

                        // The stored private key and the pin go to SafeEngineUtil; the boolean it
                        // returns alone picks the success or failure reply.
                        boolean isRight = SafeEngineUtil.verifyPin(this, scsk, pin);
                        if (isRight) {
                            result = JsonUtil.getJsonSuccessWithoutData("证书密码正确");
                        } else {
                            result = JsonUtil.getJsonFail("证书密码错误");
                        }

                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }catch (ScskResultException e) {
                        return JsonUtil.getJsonFailWithCode(e.getMessage(),e.getErrorCode());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("changePin")) {
                // oldPin, newPin and containerId are all required before the stored private key
                // for that container is loaded.
                if (jsonObject.has("params")) {
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        String oldPin = "";
                        if (obParams.has("oldPin")) {
                            oldPin = obParams.optString("oldPin");
                        } else {
                            return JsonUtil.getJsonFail("旧证书密码为空");
                        }
                        String newPin = "";
                        if (obParams.has("newPin")) {
                            newPin = obParams.optString("newPin");
                        } else {
                            return JsonUtil.getJsonFail("新证书密码为空");
                        }
                        String containerId = "";
                        if (obParams.has("containerId")) {
                            containerId = obParams.optString("containerId");
                        } else {
                            return JsonUtil.getJsonFail("containerId为空");
                        }
                        String scsk = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId);

                        String[] resultList = SafeEngineUtil.changePin(this, scsk, oldPin, newPin);
                        // Only "0" in resultList[0] counts as success. The re-protected key in
                        // resultList[1] then replaces the stored one, and newPin is saved under
                        // SP_KEY_PIN for the same container. On failure nothing is written.
                        if (resultList[0].equals("0")) {
                            String newScsk = resultList[1];
                            SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId, newScsk);
                            SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_PIN + containerId, newPin);
                            result = JsonUtil.getJsonSuccessWithoutData("修改密码成功");
                        } else {
                            result = JsonUtil.getJsonFail("修改密码失败");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }catch (ScskResultException e) {
                        return JsonUtil.getJsonFailWithCode(e.getMessage(),e.getErrorCode());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("saveCert")) {
                // signCert, encryptCert, encryptKey and containerId are required; userInfo is
                // optional and stored only when present.
                if (jsonObject.has("params")) {
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        String signCert = "";
                        if (obParams.has("signCert")) {
                            signCert = obParams.optString("signCert");
                        } else {
                            return JsonUtil.getJsonFail("签名证书为空");
                        }
                        String encryptCert = "";
                        if (obParams.has("encryptCert")) {
                            encryptCert = obParams.optString("encryptCert");
                        } else {
                            return JsonUtil.getJsonFail("加密证书为空");
                        }
                        String encryptKey = "";
                        if (obParams.has("encryptKey")) {
                            encryptKey = obParams.optString("encryptKey");
                        } else {
                            return JsonUtil.getJsonFail("加密私钥为空");
                        }
                        String containerId = "";
                        if (obParams.has("containerId")) {
                            containerId = obParams.optString("containerId");
                        } else {
                            return JsonUtil.getJsonFail("containerId为空");
                        }
                        if (obParams.has("userInfo")) {
                            String userinfo = obParams.optString("userInfo");
                            SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_USER_INFO + containerId, userinfo);
                        }

                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_SIGN_CERT + containerId, signCert);
                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_ENCRYPT_CERT + containerId, encryptCert);
                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_ENCRYPT_KEY + containerId, encryptKey);
                        // Registering the id after the writes is what lets readAllCerts find this
                        // container later.
                        com.alderel.util.CommonUtil.saveContainerId(this, containerId);

                        result = JsonUtil.getJsonSuccessWithoutData("存储证书成功");
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("readCert")) {
                if (jsonObject.has("params")) {
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        String containerId = "";
                        if (obParams.has("containerId")) {
                            containerId = obParams.optString("containerId");
                        } else {
                            return JsonUtil.getJsonFail("containerId为空");
                        }

                        // Reads the three values for one container; the reply reports success even
                        // if some of them are empty.
                        String signCert = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_SIGN_CERT + containerId);
                        String encryptCert = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_ENCRYPT_CERT + containerId);
                        String userInfo = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_USER_INFO + containerId);

                        String[] keyList = new String[]{"signCert", "encryptCert", "userInfo"};
                        String[] valueList = new String[]{signCert, encryptCert, userInfo};
                        result = JsonUtil.getJsonListSuccess("读取证书成功", keyList, valueList);
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("readAllCerts")) {
                // Walks every registered container id and skips any whose sign or encrypt
                // certificate is empty. Containers blanked by deleteCert but still listed are
                // therefore left out, and the rest are returned as a "certList" array.
                List<String> containerIds = com.alderel.util.CommonUtil.getContainerIds(this);
                List<CertBean> certBeanList = new ArrayList<>();
                for (int i = 0; i < containerIds.size(); i++) {
                    CertBean certBean = new CertBean();
                    String signCert = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_SIGN_CERT + containerIds.get(i));
                    String encryptCert = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_ENCRYPT_CERT + containerIds.get(i));
                    String userInfo = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_USER_INFO + containerIds.get(i));
                    if (TextUtils.isEmpty(signCert) || TextUtils.isEmpty(encryptCert)) {
                        continue;
                    }
                    certBean.setContainerId(containerIds.get(i));
                    certBean.setSignCert(signCert);
                    certBean.setEncryptCert(encryptCert);
                    certBean.setUserInfo(userInfo);
                    certBeanList.add(certBean);
                }
                result = JsonUtil.getCertListSuccess("读取证书列表成功", "certList", certBeanList);
            } else if (actionName.equals("deleteCert")) {
                // No has("params") check here: a missing params object makes getJSONObject throw,
                // and the catch reports the failure.
                try {
                    JSONObject obParams = jsonObject.getJSONObject("params");
                    String containerId = "";
                    if (obParams.has("containerId")) {
                        containerId = obParams.optString("containerId");
                    } else {
                        return JsonUtil.getJsonFail("containerId为空");
                    }
                    // Entries are overwritten with "" rather than removed. After that the id is
                    // dropped from the registered list.
                    SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_SIGN_CERT + containerId, "");
                    SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_ENCRYPT_CERT + containerId, "");
                    SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId, "");
                    SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_ENCRYPT_KEY + containerId, "");
                    SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_PIN + containerId, "");
                    SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_USER_INFO + containerId, "");
                    com.alderel.util.CommonUtil.removeContainerId(this, containerId);
                    result = JsonUtil.getJsonSuccessWithoutData("删除证书成功");
                } catch (JSONException e) {
                    result = JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (actionName.equals("encodeEnveloper")) {
                // plain and encryptCert are required. A resultList[0] of "0" returns resultList[1]
                // as "cipher", and otherwise resultList[1] is the failure message.
                if (jsonObject.has("params")) {
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        String plain = "";
                        if (obParams.has("plain")) {
                            plain = obParams.optString("plain");
                        } else {
                            return JsonUtil.getJsonFail("待加密原文为空");
                        }
                        String encryptCert = "";
                        if (obParams.has("encryptCert")) {
                            encryptCert = obParams.optString("encryptCert");
                        } else {
                            return JsonUtil.getJsonFail("加密证书");
                        }

                        String[] resultList = SafeEngineUtil.encodeEnveloper(this, encryptCert, plain);
                        if (resultList[0].equals("0")) {
                            result = JsonUtil.getJsonSuccess("加密成功", "cipher", resultList[1]);
                        } else {
                            result = JsonUtil.getJsonFail(resultList[1]);
                        }

                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("decodeEnveloper")) {
                // cipher, containerId and pin are required. SafeEngineUtil receives the container
                // id and pin directly, and "0" in resultList[0] returns resultList[1] as "plain".
                if (jsonObject.has("params")) {
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        String cipher = "";
                        if (obParams.has("cipher")) {
                            cipher = obParams.optString("cipher");
                        } else {
                            return JsonUtil.getJsonFail("密文为空");
                        }
                        String containerId = "";
                        if (obParams.has("containerId")) {
                            containerId = obParams.optString("containerId");
                        } else {
                            return JsonUtil.getJsonFail("containerId为空");
                        }
                        String pin = "";
                        if (obParams.has("pin")) {
                            pin = obParams.optString("pin");
                        } else {
                            return JsonUtil.getJsonFail("证书密码为空");
                        }
                        String[] resultList = SafeEngineUtil.decodeEnveloper(this, cipher, containerId, pin);
                        if (resultList[0].equals("0")) {
                            result = JsonUtil.getJsonSuccess("解密成功", "plain", resultList[1]);
                        } else {
                            result = JsonUtil.getJsonFail(resultList[1]);
                        }

                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("sign")) {
                // content, pin, containerId and algorithmType are required. This branch catches
                // every Exception, so SDK errors also become a failure reply.
                if (jsonObject.has("params")) {
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        String content = "";
                        if (params.has("content")) {
                            content = params.optString("content");
                        } else {
                            return JsonUtil.getJsonFail("待签名原文为空");
                        }
                        String pin = "";
                        if (params.has("pin")) {
                            pin = params.optString("pin");
                        } else {
                            return JsonUtil.getJsonFail("证书密码为空");
                        }
                        String containerId = "";
                        if (params.has("containerId")) {
                            containerId = params.optString("containerId");
                        } else {
                            return JsonUtil.getJsonFail("containerId为空");
                        }
                        String algorithmType = "";
                        if (params.has("algorithmType")) {
                            algorithmType = params.optString("algorithmType");
                        } else {
                            return JsonUtil.getJsonFail("algorithmType为空");
                        }
                        SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId);

                        // needBase64 is true only when msgWrapper is exactly "1"; absent or any
                        // other value leaves it false.
                        boolean needBase64 = false;
                        if (params.has("msgWrapper")) {
                            String msgWrapper = params.optString("msgWrapper");
                            if (msgWrapper.equals("1")) {
                                needBase64 = true;
                            }
                        }
                        String[] resultSign = SafeEngineUtil.signRawData(this, content, pin, containerId, algorithmType, needBase64);
                        if (resultSign[0].equals("0")) {
                            result = JsonUtil.getJsonSuccess("证书签名成功", "signature", resultSign[1]);
                        } else {
                            result = JsonUtil.getJsonFail(resultSign[1]);
                        }

                    } catch (Exception e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("verifySignature")) {
                // Always "1" for verification; no request field changes it.
                String needBase64="1";
                if (jsonObject.has("params")) {
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        String content = "";
                        if (params.has("content")) {
                            content = params.optString("content");
                        } else {
                            return JsonUtil.getJsonFail("签名原文为空");
                        }
                        String signature = "";
                        if (params.has("signature")) {
                            signature = params.optString("signature");
                        } else {
                            return JsonUtil.getJsonFail("签名值");
                        }
                        String signCert = "";
                        if (params.has("signCert")) {
                            signCert = params.optString("signCert");
                        } else {
                            return JsonUtil.getJsonFail("签名证书为空");
                        }

                        String algorithmType = "";
                        // The request names this field algorithmId; its value is passed to
                        // verifySign as the algorithm type.
                        if (params.has("algorithmId")) {
                            algorithmType = params.optString("algorithmId");
                        } else {
                            return JsonUtil.getJsonFail("algorithmId为空");
                        }

                        String[] resultSign = SafeEngineUtil.verifySign(signCert, content, signature, algorithmType,needBase64);
                        if (resultSign[0].equals("0")) {
                            result = JsonUtil.getJsonSuccessWithoutData("验证签名成功");
                        } else {
                            result = JsonUtil.getJsonFail(resultSign[1]);
                        }

                    } catch (Exception e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("certItem")) {
                // itemNo and cert are required; an empty result from getCertDetail is reported as
                // a failure rather than an empty success.
                if (jsonObject.has("params")) {
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        String itemNo = "";
                        if (params.has("itemNo")) {
                            itemNo = params.optString("itemNo");
                        } else {
                            return JsonUtil.getJsonFail("证书基本项编号为空");
                        }
                        String cert = "";
                        if (params.has("cert")) {
                            cert = params.optString("cert");
                        } else {
                            return JsonUtil.getJsonFail("证书为空");
                        }

                        String item = SafeEngineUtil.getCertDetail(cert, itemNo);
                        if (!TextUtils.isEmpty(item)) {
                            result = JsonUtil.getJsonSuccess("获取证书基本项成功", "item", item);
                        } else {
                            result = JsonUtil.getJsonFail("获取证书基本项失败");
                        }

                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }catch (ScskResultException e) {
                        return JsonUtil.getJsonFailWithCode(e.getMessage(),e.getErrorCode());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("certExtension")) {
                // Same shape as certItem, but reads the extension identified by oid; an empty
                // result is reported as a failure.
                if (jsonObject.has("params")) {
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        String oid = "";
                        if (params.has("oid")) {
                            oid = params.optString("oid");
                        } else {
                            return JsonUtil.getJsonFail("证书拓展项编号为空");
                        }
                        String cert = "";
                        if (params.has("cert")) {
                            cert = params.optString("cert");
                        } else {
                            return JsonUtil.getJsonFail("证书为空");
                        }

                        String extension = SafeEngineUtil.getCertExtension(cert, oid);
                        if (!TextUtils.isEmpty(extension)) {
                            result = JsonUtil.getJsonSuccess("获取证书拓展项成功", "extension", extension);
                        } else {
                            result = JsonUtil.getJsonFail("获取证书拓展项失败");
                        }

                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }catch (ScskResultException e) {
                        return JsonUtil.getJsonFailWithCode(e.getMessage(),e.getErrorCode());
                    }
                } else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("version")) {
                // Fixed reply; it does not come from SafeEngineUtil.
                String version = "v3";
                result = JsonUtil.getJsonSuccess("获取证书SDK版本号成功", "version", version);
            } else if (actionName.equals("aliPay")) {
                // Unlike faceAuth, params are checked before the callback, and a missing callback
                // returns a failure JSON as well as showing a toast.
                if (!jsonObject.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                if (jsonObject.has("callback")) {
                    callBack = jsonObject.optString("callback");
                    callBackId = jsonObject.optString("callbackId");
                } else {
                    CommonUtil.showToast(AuthWebActivity.this, "无回调地址");
                    return JsonUtil.getJsonFail("无回调地址");
                }
                try {
                    JSONObject params = jsonObject.getJSONObject("params");
                    String orderString = "";
                    if (params.has("orderString")) {
                        orderString = params.optString("orderString");
                    } else {
                        return JsonUtil.getJsonFail("订单信息为空");
                    }
                    // The payment result reaches the page through aliPayAuthResult, so only code
                    // "0" is a success, with the callback data passed as authCode.
                    AliPayUtil.getInstance().aliPay(this, orderString, new AliPayCallBack() {
                        @Override
                        public void callBack(CallBackBean callBackBean) {
                            aliPayAuthResult(callBackBean.getCode() + "", callBackBean.getMsg(), callBackBean.getData());
                        }
                    });

                } catch (JSONException e) {
                    result = JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (actionName.equals("wxPay")) {
                // Requires params and a callback, then checks all six payment fields in order and
                // stops at the first missing one.
                if (!jsonObject.has("params")) {
                    return JsonUtil.getJsonFail("参数为空");
                }
                if (jsonObject.has("callback")) {
                    callBack = jsonObject.optString("callback");
                    callBackId = jsonObject.optString("callbackId");
                } else {
                    CommonUtil.showToast(AuthWebActivity.this, "无回调地址");
                    return JsonUtil.getJsonFail("无回调地址");
                }
                try {
                    JSONObject params = jsonObject.getJSONObject("params");
                    String partnerId = "";
                    if (params.has("partnerId")) {
                        partnerId = params.optString("partnerId");
                    } else {
                        return JsonUtil.getJsonFail("partnerId为空");
                    }
                    String prepayId = "";
                    if (params.has("prepayId")) {
                        prepayId = params.optString("prepayId");
                    } else {
                        return JsonUtil.getJsonFail("prepayId为空");
                    }
                    String nonceStr = "";
                    if (params.has("nonceStr")) {
                        nonceStr = params.optString("nonceStr");
                    } else {
                        return JsonUtil.getJsonFail("nonceStr为空");
                    }
                    String timeStamp = "";
                    if (params.has("timeStamp")) {
                        timeStamp = params.optString("timeStamp");
                    } else {
                        return JsonUtil.getJsonFail("timeStamp为空");
                    }
                    String packageValue = "";
                    if (params.has("package")) {
                        packageValue = params.optString("package");
                    } else {
                        return JsonUtil.getJsonFail("package为空");
                    }
                    String sign = "";
                    if (params.has("sign")) {
                        sign = params.optString("sign");
                    } else {
                        return JsonUtil.getJsonFail("sign为空");
                    }
                    // The result is also routed through aliPayAuthResult, so the page receives the
                    // same payload shape as for aliPay.
                    WxPayUtil.getInstance().wxPay(this, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, new WxCallBack() {
                        @Override
                        public void callBack(com.alderel.wxpay.CallBackBean callBackBean) {
                            aliPayAuthResult(callBackBean.getCode() + "", callBackBean.getMsg(), callBackBean.getData());
                        }
                    });

                } catch (JSONException e) {
                    result = JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (actionName.equals("getConfig")) {
                // Returns CommonConst.AUTH_TYPE_LIST as one array under the key "authType".
                String key = "authType";
                String[] authType = CommonConst.AUTH_TYPE_LIST;
                result = JsonUtil.getSingleJsonListSuccess("获取配置信息成功", key, authType);
            }
        } else {
            // Reached only when the message has no "action" key.
            result = JsonUtil.getJsonFail("无效请求");
        }
        return result;
    }

    /**
     * Handles request code 1 by calling the stored page callback. On RESULT_OK it reads the "code"
     * extra from the returned Intent into a success payload; any other result code gives a failure
     * carrying only callBackId.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            String json = resultCode == RESULT_OK ? JsonUtil.getJsonSuccessWithoutDataWithCodeTest(0, data.getStringExtra("code"), callBackId)
                    : JsonUtil.getJsonFailWithoutDataWithCode(callBackId);
            webView.evaluateJavascript(callBack + "(" + JSONObject.quote(json) + ")", null);
        }
    }

    @Override
    public void onBackPressed() {
        // With a null URL (nothing loaded) the activity closes. For example, a URL ending in "#/"
        // or containing "#/?x=1" closes the activity. One ending in "#/cert" goes back in history
        // when there is history, and otherwise closes.
        String actionUrl = webView.getUrl();
        // On the web app's root route, leave the activity instead of navigating back in history
        if (actionUrl == null || actionUrl.endsWith("#/") || actionUrl.contains("#/?")) {
            super.onBackPressed();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }

    }

    /**
     * Installed before the first load, so it governs every navigation the page makes.
     */
    private WebViewClient client = new WebViewClient() {


        // Keeps http or https links whose host equals the host of URL inside this WebView.
        // Anything else, such as another host or a custom scheme, is handed to the system with
        // ACTION_VIEW. Returning true tells WebView the navigation is handled. If anything throws,
        // for example when no app accepts the link, false lets WebView try the load itself.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if ((url.startsWith("http:") || url.startsWith("https:")) && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(URL).getHost())) {
                    view.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // Defers to the base class, whose default response to a certificate error is to cancel the
        // load.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    };

    /**
     * Set only by authCompletion; read in onDestroy to decide whether to mark the result as
     * canceled.
     */
    boolean authSuccess = false;

    /**
     * When authCompletion never ran, the result is set to RESULT_CANCELED with the launching
     * Intent, so a caller waiting for a result is not told of success.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!authSuccess) {
            Intent intent = getIntent();
            setResult(Activity.RESULT_CANCELED, intent);
        }

    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("数据加载中");
        }
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
