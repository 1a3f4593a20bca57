/*
 * Hosts a WebView that loads a page given in the launching Intent and exposes a JSON bridge to it,
 * so the page can drive certificate storage, PIN handling, signing, envelope encryption, payments,
 * face and biometric checks, scanning and device queries. The page calls the bridge's nativeMethod
 * with a JSON string, which is handed to dealJson and dispatched on its "action" field. Quick
 * actions return a JSON reply string at once. Slow actions store the page's callback function name
 * and id in fields, and a later result helper runs that function through evaluateJavascript. The
 * WebChromeClient file-upload hooks hold the WebView's upload callback until onActivityResult
 * answers it with a camera, gallery or crop result, or with null.
 */
package com.alderel.auth.h5.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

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
import com.alderel.ifaa.IfaaUtil;
import com.alderel.ifaa.utils.IFaaCallBack;
import com.alderel.ifaa.utils.IfaaResultBean;
import com.alderel.permission.CheckPermServer;
import com.alderel.scsk.ScskResultException;
import com.alderel.util.CertBean;
import com.alderel.util.CommonValue;
import com.alderel.util.SafeEngineUtil;
import com.alderel.util.SpUtil;
import com.alderel.wxpay.WxCallBack;
import com.alderel.wxpay.WxPayUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWebActivity extends Activity {
    /**
     * Target JS function name and request id used by scan, aliPayAuth, aliPay, wxPay,
     * localMobileAuth, callPhone and the biometry actions. The result helpers read these fields
     * when the result arrives, not when the request was made, so a newer request retargets the
     * reply of any older one still pending.
     */
    private String callBack = "", callBackId = "";
    /**
     * Callback pair for the faceAuth path that has no urlString; faceAuthFinishResult reads it
     * when the CaAuthSdk face check reports back.
     */
    private String authfinishcallBack = "", authfinishcallBackId = "";
    /**
     * Callback pair for the faceAuth path with urlString; faceAuthCallBackResult and
     * faceAuthCallBackResultFail read it from onActivityResult.
     */
    private String authresultcallBack = "", authresultcallBackId = "";
    private ProgressDialog progressDialog = null;
    /**
     * Picks CaAuthSdk.ENV_RELEASE over ENV_TEST for aliPayAuth and localMobileAuth. It starts from
     * the "mode" extra (false when absent) and an aliPayAuth request carrying "release" overwrites
     * it for the rest of this activity's life.
     */
    private boolean isRelease = false;
    /**
     * Start page, loaded at the end of onCreate and used as the reference host in
     * shouldOverrideUrlLoading; stays "" when the "url" extra is missing or empty.
     */
    private String URL = "";
    /**
     * name, idNumber and phone come from Intent extras and are only read by getUserInfo; they stay
     * "" for any extra that is missing or empty.
     */
    private String name = "";
    private String idNumber = "";
    private String phone = "";
    WebView webView;
    /**
     * Raw map from the "map" extra; each entry becomes one cookie for URL before the first load.
     */
    HashMap map;
    /**
     * Static, so a callback set through the constructor or setter of any instance is seen by the
     * instance the system creates with the no-arg constructor; authCompletion reads it and does
     * nothing when it is null.
     */
    private static AuthCallBack authCallBack;

    public AppWebActivity() {
    }

    /**
     * Writes the shared static callback; the instance built here is not the one the framework
     * shows.
     */
    public AppWebActivity(AuthCallBack authCallBack) {
        this.authCallBack = authCallBack;
    }

    public AuthCallBack getAuthCallBack() {
        return authCallBack;
    }

    public void setAuthCallBack(AuthCallBack authCallBack) {
        this.authCallBack = authCallBack;
    }

    /**
     * Upload callbacks from the WebView: the single-Uri one comes from the openFileChooser
     * methods, the Uri[] one from onShowFileChooser. Each is answered once and then set to null,
     * either with a file or, through clearUploadMessage, with null.
     */
    private ValueCallback mUploadCallBack;
    private ValueCallback mUploadCallBackAboveL;
    /**
     * Camera output path of the latest chooser; onActivityResult tells a camera capture from a
     * gallery pick by whether a file exists at this path.
     */
    private String mCameraFilePath = "";

    private static final int CAPTURE_CODE = 0x00;
    /**
     * onActivityResult routes results with this code to the face-auth reply helpers.
     */
    private final int REQUEST_CODE_FACE_AUTH = 1;
    private final int REQUEST_CODE_SCAN = 2;
    private final int REQUEST_CODE_FILE_CHOOSER = 3;
    private final int START_CROP_IMAGE_REQUEST = 4;
    /**
     * Output path of the latest crop started by startPhoneCrop, read back when
     * START_CROP_IMAGE_REQUEST returns.
     */
    String newPath;


    /**
     * Returns the negation of CheckPermServer.permissionSet for PERMISSION_LAUNCH; callers go on
     * only when this returns true. The checker is built once, and its dialog listener sets result
     * code 1 and shows a toast asking for the camera permission.
     */
    private boolean initPermission() {
        //检查权限
        if (mCheckPermServer == null) {
            mCheckPermServer = new CheckPermServer(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(1);
                    Toast.makeText(AppWebActivity.this, "请先开启相机权限", Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (mCheckPermServer.permissionSet(this, CheckPermServer.PERMISSION_LAUNCH)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens a picker offering gallery images plus a camera capture. Without permission it answers
     * any pending upload callback with null first, so the page's file input is not left waiting.
     */
    private void showFileChooser() {
        if (!initPermission()) {
            clearUploadMessage();
            return;
        }
        Intent photoIntent;
        // From Android R on, the gallery intent is given the MediaStore external images URI as its
        // data; below that it is a plain GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            photoIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            photoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        photoIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoIntent.setType("image/*");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // New capture path for each chooser: external storage root, separator, current time in
        // milliseconds and ".png", so repeated picks never reuse a name.
        mCameraFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".png";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String AUTHORITY = getApplicationInfo().packageName;
            Uri fileUri = FileProvider.getUriForFile(this, AUTHORITY + ".alderel.fileProvider", new File(mCameraFilePath));
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        } else {
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        }
        // The gallery intent is the chooser's main target and the camera intent an extra entry;
        // whichever the user picks reports back under REQUEST_CODE_FILE_CHOOSER.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择图片");
        chooserIntent.putExtra(Intent.EXTRA_INTENT, photoIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        startActivityForResult(chooserIntent, REQUEST_CODE_FILE_CHOOSER);
    }

    /**
     * Navigation rule: an http or https link whose host equals the host of URL stays in this
     * WebView; any other link, such as a tel: link or another host, goes to the system through
     * ACTION_VIEW. If building or starting that intent throws, for example when no app can handle
     * it, returning false lets the WebView try to load the URL itself.
     */
    private WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // With a start page on host h1, a link on h1 loads here while a link on host h2
                // opens outside the app.
                if ((url.startsWith("http:") || url.startsWith("https:")) && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(URL).getHost())) {
                    view.loadUrl(url);
                    return true;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

    };
    //文件上传
    private WebChromeClient chromeClient = new WebChromeClient() {
        // Not annotated as overrides; each of these three stores the single-Uri callback and opens
        // the same image chooser, ignoring any accept type or capture hint.
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            mUploadCallBack = valueCallback;
            showFileChooser();
        }

        public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            mUploadCallBack = valueCallback;
            showFileChooser();
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            mUploadCallBack = valueCallback;
            showFileChooser();

        }

        // Returning true tells the WebView this activity will call filePathCallback itself, which
        // onActivityResult or clearUploadMessage does. The chooser params are ignored, so an image
        // picker is always shown.
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            mUploadCallBackAboveL = filePathCallback;
            showFileChooser();
            return true;
        }
    };

    /**
     * Order matters: extras are read first, then the view, bridge and settings are set up, then
     * cookies are written, and only then is URL loaded, so the first request already carries the
     * cookies and the bridge is in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ca_auth_web);
        //是否正式环境
        isRelease = getIntent().getBooleanExtra("mode", false);
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)){
            URL = url;
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("name"))){
            name = getIntent().getStringExtra("name");
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("idNumber"))){
            idNumber = getIntent().getStringExtra("idNumber");
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("phone"))){
            phone = getIntent().getStringExtra("phone");
        }
        // The extra is cast straight to HashMap and is null when absent; the check below skips
        // cookie setup for null or empty maps.
        map = (HashMap)getIntent().getSerializableExtra("map");

        initWebView();
        initWebViewSettings();

        if (map != null && map.size() > 0){
            setCookies(URL,map);
        }
        webView.loadUrl(URL);
    }

    /**
     * 同步cookie
     * @param url 域名
     * @param cookies 哪个参数string | name=value;age=12;domain=.alipay.com
     */
    private void setCookies(String url,HashMap cookies){
        // Joins every entry as key=value followed by ';'. The map {a=1, b=2} gives "a=1;b=2;" in
        // the HashMap's own iteration order, and synCookies splits it again on ';'.
        String strCookies = "";

        Iterator iter = cookies.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String ,String>entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            Object val = entry.getValue();
            strCookies = strCookies +key+"="+val+";";
        }

        synCookies(url,strCookies);

    }

    /**
     * 同步cookies到手机
     */
    private void synCookies(String url,String cookie) {
        // Sets each key=value piece as its own cookie for url and flushes so the store is written
        // before the page loads. split drops the trailing empty piece, so "a=1;b=2;" yields two
        // cookies. Any exception is swallowed and the page simply loads without them.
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
     * Registers the bridge as window.androidJS; pages call androidJS.nativeMethod with a JSON
     * string. This runs before the first loadUrl, because an added interface only becomes visible
     * to pages loaded after the call.
     */
    private void initWebView() {
        webView = findViewById(R.id.webView);
        //设置Web视图
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);
        webView.addJavascriptInterface(new JsInteration(), "androidJS");
    }

    /**
     * Starts CaptureActivity with up to four URL extras, skipping empty ones, and reads the scan
     * back under REQUEST_CODE_SCAN. When permission is missing it returns without replying to the
     * page.
     */
    private void doScan(String url1, String url2, String url3, String url4){
        if (!initPermission()) {
            return;
        }
        Intent i = new Intent(this, CaptureActivity.class);
        if (!TextUtils.isEmpty(url1)){
            i.putExtra("url1", url1);
        }
        if (!TextUtils.isEmpty(url2)){
            i.putExtra("url2", url2);
        }
        if (!TextUtils.isEmpty(url3)){
            i.putExtra("url3", url3);
        }
        if (!TextUtils.isEmpty(url4)){
            i.putExtra("url4", url4);
        }
        startActivityForResult(i, REQUEST_CODE_SCAN);
    }

    /**
     * Wraps the scanned text in a success JSON with callBackId and calls the stored JS function.
     * JSONObject.quote turns the JSON into a JS string literal, so with callBack "onScan" and data
     * {"a":1} the script is onScan("{\"a\":1}") and the page must parse the string itself.
     */
    private void scanResult(String result){
        String data = JsonUtil.getJsonSuccessWithCallBackId("获取二维码成功", result, callBackId);
        String method = callBack + "(" + JSONObject.quote(data) + ")";
        webView.evaluateJavascript(method, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * Success reply for the urlString face-auth flow: code 0 with authCode, sent to
     * authresultcallBack; the state argument is not included in the reply.
     */
    private void faceAuthCallBackResult(String authCode, String state){
        String data = JsonUtil.getJsonSuccessWithoutDataWithCodeTest(0, authCode, authresultcallBackId);
        String method = authresultcallBack + "(" + JSONObject.quote(data) + ")";
        webView.evaluateJavascript(method, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * Failure reply for the urlString face-auth flow, sent when that activity returns
     * RESULT_CANCELED.
     */
    private void faceAuthCallBackResultFail(){
        String data = JsonUtil.getJsonFailWithoutDataWithCode(authresultcallBackId);
        String method = authresultcallBack + "(" + JSONObject.quote(data) + ")";
        webView.evaluateJavascript(method, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * A code of "0" sends a success carrying state as its message; any other code is parsed back
     * to an int for the failure reply. The code must be numeric; the faceAuth callback builds it
     * from an int, so "-3" becomes -3.
     */
    private void faceAuthFinishResult(String code, String state){
        String data;
        if (code.equals("0")){
            data = JsonUtil.getJsonSuccessWithoutDataWithCallBackId(state, authfinishcallBackId);
        }else {
            data = JsonUtil.getJsonFailWithCallBackIdAndCode(state, authfinishcallBackId, Integer.parseInt(code));
        }
        String method = authfinishcallBack + "(" + JSONObject.quote(data) + ")";
        webView.evaluateJavascript(method, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * Success passes data as the auth code. Any failure is reported with code -1 whatever the
     * payment callback gave, unlike aliPayAuthResult, which keeps the original code.
     */
    private void wxPayResult(int code, String msg, String data){
        String dataJson;
        if (code == 0) {
            dataJson = JsonUtil.getJsonSuccessWithoutDataWithCallBackIdAndAuthCode(msg, callBackId, data);
        }else {
            dataJson = JsonUtil.getJsonFailWithCallBackIdAndCode(msg, callBackId, -1);
        }
        String method = callBack + "(" + JSONObject.quote(dataJson) + ")";
        webView.evaluateJavascript(method, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * Shared by aliPayAuth and aliPay; code 0 passes data as the auth code, and any other code is
     * passed through unchanged in the failure reply.
     */
    private void aliPayAuthResult(int code, String msg, String data){
        String dataJson;
        if (code == 0) {
            dataJson = JsonUtil.getJsonSuccessWithoutDataWithCallBackIdAndAuthCode(msg, callBackId, data);
        }else {
            dataJson = JsonUtil.getJsonFailWithCallBackIdAndCode(msg, callBackId, code);
        }
        String method = callBack + "(" + JSONObject.quote(dataJson) + ")";
        webView.evaluateJavascript(method, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * Success puts data in the mobile-token field; a failure code string is parsed back to int,
     * and localMobileAuth builds it from an int, so it always parses there.
     */
    private void localMobileAuthResult(String code, String msg, String data){
        String dataJson;
        if (code.equals("0")) {
            dataJson = JsonUtil.getJsonSuccessWithoutDataWithCallBackIdAndMobileToken(msg, callBackId, data);
        }else {
            dataJson = JsonUtil.getJsonFailWithCallBackIdAndCode(msg, callBackId, Integer.parseInt(code));
        }
        String method = callBack + "(" + JSONObject.quote(dataJson) + ")";
        webView.evaluateJavascript(method, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * Always a success reply; callPhone sends it as soon as the dialer has been started.
     */
    private void phoneResult(String msg){
        String dataJson = JsonUtil.getJsonSuccessWithoutDataWithCallBackId(msg, callBackId);
        String method = callBack + "(" + JSONObject.quote(dataJson) + ")";
        webView.evaluateJavascript(method, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * Passes the given code and message through as-is; the IFAA register and unregister results
     * use it.
     */
    private void commonResult(int code, String msg){
        String dataJson = JsonUtil.getJsonWithCallBackIdWithoutData(code, msg, callBackId);
        String method = callBack + "(" + JSONObject.quote(dataJson) + ")";
        webView.evaluateJavascript(method, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * One-time proof of a successful startBiometryAuth: a random UUID on success and "" on
     * failure. sign and decodeEnveloper accept a token instead of a PIN only when it equals this
     * value. It lives only in this activity's memory and stays valid until the next
     * startBiometryAuth result or until the activity is gone.
     */
    private String IFAAToken = "";

    /**
     * Like commonResult but also carries the token as data; startBiometryAuth uses it to hand
     * IFAAToken to the page.
     */
    private void commonResultWithToken(int code, String msg, String token){
        String dataJson = JsonUtil.getJsonWithCallBackIdWithData(code, msg, token, callBackId);
        String method = callBack + "(" + JSONObject.quote(dataJson) + ")";
        webView.evaluateJavascript(method, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * JavaScript must be on, or the page could not reach the bridge at all. LOAD_NO_CACHE makes
     * every load go to the network, and DOM storage is enabled for the page's own storage.
     */
    private void initWebViewSettings() {
        WebSettings webSetting = webView.getSettings();
        //允许网页执行js代码
        webSetting.setJavaScriptEnabled(true);
        //设置webview不使用缓存
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setDomStorageEnabled(true);
        // 1024*1024*8 = 8,388,608 bytes, an 8 MiB app-cache limit.
        webSetting.setAppCacheMaxSize(1024*1024*8);
        //允许http与https混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    /**
     * Built lazily by initPermission and reused for later checks.
     */
    CheckPermServer mCheckPermServer;

    /**
     * Dispatches one bridge request by "action" and returns the reply JSON. It runs on the
     * WebView's bridge thread, not the UI thread, which is why finish, status-bar changes and the
     * dialer are posted with runOnUiThread. Actions that reply through a JS callback return ""
     * here, as does an unknown action; a request without "action" gets a failure reply. Inside one
     * branch the checks run in order and the first missing field returns its own failure message.
     */
    private String dealJson(JSONObject jsonObject){
        String result="";
        final String actionName;
        if (jsonObject.has("action")){
            actionName = jsonObject.optString("action");
            // finish is posted to the UI thread because this runs on the bridge thread.
            if (actionName.equals("back")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else if (actionName.equals("faceAuth")) {
                if (jsonObject.has("callback")){
                    callBack = jsonObject.optString("callback");
                    callBackId = jsonObject.optString("callbackId");
                    if (jsonObject.has("params")){
                        try {
                            JSONObject params = jsonObject.getJSONObject("params");
                            // With urlString, the separate auth screen is opened through CaAuthUi
                            // with the name, idNumber and phone from params. These are locals that
                            // shadow the fields of the same names, so getUserInfo still returns
                            // the Intent values.
                            if (params.has("urlString")){//独立的实名流程
                                authresultcallBack = jsonObject.optString("callback");
                                authresultcallBackId = jsonObject.optString("callbackId");

                                String url = params.optString("urlString");
                                String name = "";
                                String idNumber = "";
                                String phone = "";
                                if (params.has("name")){
                                    name = params.optString("name");
                                }
                                if (params.has("idNumber")){
                                    idNumber = params.optString("idNumber");
                                }
                                if (params.has("phone")){
                                    phone = params.optString("phone");
                                }
                                CaAuthUi.startAuthActivity(this, url, name, idNumber, phone);
                            }else {//人脸验证
                                authfinishcallBack = jsonObject.optString("callback");
                                authfinishcallBackId = jsonObject.optString("callbackId");

                                // Without urlString, faceIdToken and release are both required.
                                // release "1" picks ENV_RELEASE and any other value ENV_TEST,
                                // independent of the isRelease field, and the SDK result goes to
                                // faceAuthFinishResult with a string code.
                                if (params.has("faceIdToken")){
                                    String faceId = params.optString("faceIdToken");
                                    if (params.has("release")){
                                        String release = params.optString("release");

                                        CaAuthSdk.getInstance(release.equals("1") ? CaAuthSdk.ENV_RELEASE : CaAuthSdk.ENV_TEST).faceAuthFkWithoutNoticeAndPermission(
                                                this, "", faceId, false, new CaCallBack() {
                                                    @Override
                                                    public void caResult(ResultBean result) {
                                                        if (result.getCode() == 0){
                                                            faceAuthFinishResult("0", result.getData());
                                                        }else {
                                                            faceAuthFinishResult(result.getCode()+"", result.getMsg());
                                                        }
                                                    }
                                                });
                                    }else {
                                        return JsonUtil.getJsonFail("release为空");
                                    }

                                }else {
                                    return JsonUtil.getJsonFail("faceId为空");
                                }
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    }
                }else {
                    CommonUtil.showToast(this, "无回调地址");
                }
            } else if (actionName.equals("aliPayAuth")) {
                if (jsonObject.has("callback")){
                    callBack = jsonObject.optString("callback");
                    callBackId = jsonObject.optString("callbackId");

                    if (jsonObject.has("params")){
                        try {
                            JSONObject params = jsonObject.getJSONObject("params");
                            if (params.has("state")){
                                String state = params.optString("state");

                                if (params.has("release")){
                                    String isH5Release = params.optString("release");
                                    if (isH5Release.equals("1")){
                                        isRelease = true;
                                    }else {
                                        isRelease = false;
                                    }
                                }

                                CaAuthSdk.getInstance(isRelease ? CaAuthSdk.ENV_RELEASE : CaAuthSdk.ENV_TEST).aliPayAuth(this, state, new CaCallBack() {
                                    @Override
                                    public void caResult(ResultBean result) {
                                        if (result.getCode() == 0){
                                            aliPayAuthResult(0, result.getMsg(),result.getData());
                                        }else {
                                            aliPayAuthResult(result.getCode(), result.getMsg(),"");
                                        }
                                    }
                                });
                            }else {
                                return JsonUtil.getJsonFail("状态为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    }
                }else {
                    CommonUtil.showToast(this, "无回调地址");
                }
            } else if (actionName.equals("authCompletion")) {
                if (jsonObject.has("params")){
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        String state = "";

                        if (params.has("code")){
                            String code = params.optString("code");

                            if (params.has("state")){
                                state = params.optString("state");
                            }

                            if (authCallBack != null) {
                                finish();
                                authCallBack.authResult(new AuthResultBean(state, code));
                            }
                        }else {
                            return JsonUtil.getJsonFail("状态码为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }
            } else if (actionName.equals("localMobileAuth")) {
                if (jsonObject.has("callback")){
                    callBack = jsonObject.optString("callback");
                    callBackId = jsonObject.optString("callbackId");

                    CaAuthSdk.getInstance(isRelease ? CaAuthSdk.ENV_RELEASE : CaAuthSdk.ENV_TEST).localMobileAuth(this, new CaCallBack() {
                        @Override
                        public void caResult(ResultBean result) {
                            if (result.getCode() == 0){
                                localMobileAuthResult("0", result.getMsg(),result.getData());
                            }else {
                                localMobileAuthResult(result.getCode()+"", result.getMsg(),"");
                            }
                        }
                    });
                }else {
                    CommonUtil.showToast(this, "无回调地址");
                }
            } else if (actionName.equals("deviceInfo")){
                String deviceId = CommonUtil.getDeviceId(this);
                String cardVersion = "1.0";
                String appName = "个人多源SDK";
                String systemName = "android";
                String systemVersion = Build.VERSION.RELEASE;
                String deviceModel = Build.MODEL;
                String productBrand = Build.BRAND;

                String[] keyList = CommonConst.DEVICE_INFO_LIST;
                String[] valueList = {deviceId, cardVersion, appName, systemName, systemVersion, deviceModel, productBrand};
                result = JsonUtil.getJsonListSuccess("获取设备信息集合成功", keyList, valueList);
            } else if (actionName.equals("getUserInfo")){
                String[] keyList = CommonConst.USER_INFO_LIST;
                String[] valueList = {name, idNumber, phone};
                result = JsonUtil.getJsonListSuccess("获取用户信息成功", keyList, valueList);
            } else if (actionName.equals("setEnvConfiguration")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("release")){
                            String release = obParams.optString("release");
                            if (release.equals("1")){
                                SpUtil.getInstance(this).setBoolean(CommonValue.SP_KEY_IS_RELEASE, true);
                            }else {
                                SpUtil.getInstance(this).setBoolean(CommonValue.SP_KEY_IS_RELEASE, false);
                            }

                            result = JsonUtil.getJsonSuccessWithoutData("设置环境成功");
                        }else {
                            return JsonUtil.getJsonFail("是否正式环境为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("setStatusBarStyle")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        int statusBarColor = obParams.has("barColor") ? Color.parseColor(obParams.optString("barColor")) : 0;
                        runOnUiThread(new Runnable() { @Override public void run() {
                        if (obParams.has("mode")){
                            String mode = obParams.optString("mode");
                            if (mode.equals("1")){
                                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                            }else {
                                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            }
                        }
                        if (obParams.has("barColor")){
                            Window window = getWindow();
                            //取消设置透明状态栏,使 ContentView 内容不再覆盖状态栏
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            //设置状态栏颜色
                            window.setStatusBarColor(statusBarColor);
                        }
                        }});

                        result = JsonUtil.getJsonSuccessWithoutData("设置状态栏成功");
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("generateP10")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("pin")){
                            String pin = obParams.optString("pin");
                            if (obParams.has("commonName")){
                                String commonName = obParams.optString("commonName");
                                if (obParams.has("algorithmType")){
                                    String algType = obParams.optString("algorithmType");

                                    try {
                                        String[] data = SafeEngineUtil.generateP10(this, pin, commonName, algType);
                                        if (!TextUtils.isEmpty(data[0])) {
                                            String[] keyList = {"containerId", "P10"};
                                            String[] valueList = {data[0], data[1]};
                                            result = JsonUtil.getJsonListSuccess("生成p10成功", keyList, valueList);
                                        }else {
                                            result = JsonUtil.getJsonFail(data[1]);
                                        }
                                    }catch (ScskResultException e){
                                        return JsonUtil.getJsonFailWithCode(e.getMessage(), e.getErrorCode());
                                    }
                                }else {
                                    return JsonUtil.getJsonFail("证书类型为空");
                                }
                            }else {
                                return JsonUtil.getJsonFail("姓名为空");
                            }
                        }else {
                            return JsonUtil.getJsonFail("证书密码为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("saveData")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("key")){
                            String key = obParams.optString("key");
                            if (obParams.has("value")){
                                String value = obParams.optString("value");

                                SpUtil.getInstance(this).setStringWithEncrypt(key, value);

                                result = JsonUtil.getJsonSuccessWithoutData("数据存储成功");
                            }else {
                                return JsonUtil.getJsonFail("value为空");
                            }
                        }else {
                            return JsonUtil.getJsonFail("key为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("readData")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("key")){
                            String key = obParams.optString("key");

                            String value = SpUtil.getInstance(this).getStringWithDecrypt(key);

                            result = JsonUtil.getJsonSuccessWithoutKey("数据读取成功", value);
                        }else {
                            return JsonUtil.getJsonFail("key为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("verifyPin")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("pin")){
                            String pin = obParams.optString("pin");
                            if (obParams.has("containerId")){
                                String containerId = obParams.optString("containerId");
                                String realPrivateKey = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId);
                                try {
                                    boolean isRight = SafeEngineUtil.verifyPin(this, realPrivateKey, pin);
                                    if (isRight) {
                                        result = JsonUtil.getJsonSuccessWithoutData("证书密码正确");
                                    }else {
                                        result = JsonUtil.getJsonFail("证书密码错误");
                                    }
                                } catch (ScskResultException e) {
                                    return JsonUtil.getJsonFailWithCode(e.getMessage(), e.getErrorCode());
                                }
                            }else {
                                return JsonUtil.getJsonFail("containerId为空");
                            }
                        }else {
                            return JsonUtil.getJsonFail("证书密码为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("changePin")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("oldPin")){
                            String oldPin = obParams.optString("oldPin");
                            if (obParams.has("newPin")){
                                String newPin = obParams.optString("newPin");
                                if (obParams.has("containerId")){
                                    String containerId = obParams.optString("containerId");

                                    String realPrivateKey = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId);

                                    try {
                                        String[] resultList = SafeEngineUtil.changePin(this, realPrivateKey, oldPin, newPin);
                                        if (resultList[0].equals("0")) {
                                            String newPrivateKey = resultList[1];
                                            SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_PRIVATE_KEY +containerId, newPrivateKey);
                                            SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_PIN +containerId, newPin);

                                            result = JsonUtil.getJsonSuccessWithoutData("修改密码成功");
                                        }else {
                                            result = JsonUtil.getJsonFail("修改密码失败");
                                        }
                                    } catch (ScskResultException e) {
                                        return JsonUtil.getJsonFailWithCode(e.getMessage(), e.getErrorCode());
                                    }
                                }else {
                                    return JsonUtil.getJsonFail("containerId为空");
                                }
                            }else {
                                return JsonUtil.getJsonFail("新证书密码为空");
                            }
                        }else {
                            return JsonUtil.getJsonFail("旧证书密码为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("resetPin")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("newPin")){
                            String newPin = obParams.optString("newPin");
                            if (obParams.has("containerId")){
                                String containerId = obParams.optString("containerId");

                                String realPrivateKey = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId);

                                String oldPwd = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_PIN + containerId);

                                try {
                                    String[] resultList = SafeEngineUtil.changePin(this, realPrivateKey, oldPwd, newPin);
                                    if (resultList[0].equals("0")) {
                                        String newPrivateKey = resultList[1];
                                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_PRIVATE_KEY +containerId, newPrivateKey);
                                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_PIN +containerId, newPin);

                                        result = JsonUtil.getJsonSuccessWithoutData("重置密码成功");
                                    }else {
                                        result = JsonUtil.getJsonFail("重置密码失败");
                                    }
                                } catch (ScskResultException e) {
                                    return JsonUtil.getJsonFailWithCode(e.getMessage(), e.getErrorCode());
                                }
                            }else {
                                return JsonUtil.getJsonFail("containerId为空");
                            }
                        }else {
                            return JsonUtil.getJsonFail("新证书密码为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("saveCert")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("signCert")){
                            String signCert = obParams.optString("signCert");
                            if (obParams.has("encryptCert")){
                                String encryptCert = obParams.optString("encryptCert");
                                if (obParams.has("encryptKey")){
                                    String encryptKey = obParams.optString("encryptKey");
                                    if (obParams.has("containerId")){
                                        String containerId = obParams.optString("containerId");

                                        if (obParams.has("userInfo")){
                                            String userInfo = obParams.optString("userInfo");

                                            SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_USER_INFO + containerId, userInfo);
                                        }

                                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_SIGN_CERT + containerId, signCert);
                                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_ENCRYPT_CERT + containerId, encryptCert);
                                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_ENCRYPT_KEY + containerId, encryptKey);

                                        com.alderel.util.CommonUtil.saveContainerId(this, containerId);

                                        result = JsonUtil.getJsonSuccessWithoutData("存储证书成功");
                                    }else {
                                        return JsonUtil.getJsonFail("containerId为空");
                                    }
                                }else {
                                    return JsonUtil.getJsonFail("加密私钥为空");
                                }
                            }else {
                                return JsonUtil.getJsonFail("加密证书为空");
                            }
                        }else {
                            return JsonUtil.getJsonFail("签名证书为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("readCert")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("containerId")){
                            String containerId = obParams.optString("containerId");

                            String signCert = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_SIGN_CERT + containerId);
                            String encryptCert = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_ENCRYPT_CERT + containerId);
                            String userinfo = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_USER_INFO + containerId);

                            String[] keyList = {"signCert", "encryptCert", "userInfo"};
                            String[] valueList = {signCert, encryptCert, userinfo};

                            result = JsonUtil.getJsonListSuccess("读取证书成功", keyList, valueList);

                        }else {
                            return JsonUtil.getJsonFail("containerId为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("readAllCerts")){
                List<String> containerIds = com.alderel.util.CommonUtil.getContainerIds(this);
                List<CertBean> certBeanList = new ArrayList<CertBean>();
                for (int i = 0;i<containerIds.size();i++){
                    CertBean certBean = new CertBean();
                    String signCert = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_SIGN_CERT + containerIds.get(i));
                    String encryptCert = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_ENCRYPT_CERT + containerIds.get(i));
                    String userinfo = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_USER_INFO + containerIds.get(i));

                    if (TextUtils.isEmpty(signCert) || TextUtils.isEmpty(encryptCert)){
                        continue;
                    }
                    certBean.setContainerId(containerIds.get(i));
                    certBean.setSignCert(signCert);
                    certBean.setEncryptCert(encryptCert);
                    certBean.setUserInfo(userinfo);
                    certBeanList.add(certBean);
                }
                result = JsonUtil.getCertListSuccess("读取证书列表成功", "certList", certBeanList);
            } else if (actionName.equals("deleteCert")){
                try {
                    JSONObject obParams = jsonObject.getJSONObject("params");
                    if (obParams.has("containerId")){
                        String containerId = obParams.optString("containerId");

                        // The six per-container entries are overwritten with "" rather than
                        // removed, and the id is then dropped from the recorded list, so the
                        // container drops out of readAllCerts.
                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_SIGN_CERT + containerId, "");
                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_ENCRYPT_CERT + containerId, "");
                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId, "");
                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_ENCRYPT_KEY + containerId, "");
                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_PIN + containerId, "");
                        SpUtil.getInstance(this).setStringWithEncrypt(CommonValue.SP_KEY_USER_INFO + containerId, "");

                        com.alderel.util.CommonUtil.removeContainerId(this, containerId);

                        result = JsonUtil.getJsonSuccessWithoutData("删除证书成功");

                    }else {
                        return JsonUtil.getJsonFail("containerId为空");
                    }
                } catch (JSONException e) {
                    result = JsonUtil.getJsonFail(e.getMessage());
                }

            } else if (actionName.equals("encodeEnveloper")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("plain")){
                            String plain = obParams.optString("plain");
                            if (obParams.has("encryptCert")){
                                String encryptCert = obParams.optString("encryptCert");

                                String[] resultList = SafeEngineUtil.encodeEnveloper(this, encryptCert, plain);
                                if (resultList[0].equals("0")) {
                                    result = JsonUtil.getJsonSuccess("加密成功", "cipher", resultList[1]);
                                }else {
                                    result = JsonUtil.getJsonFail(resultList[1]);
                                }
                            }else {
                                return JsonUtil.getJsonFail("加密证书");
                            }
                        }else {
                            return JsonUtil.getJsonFail("待加密原文为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("decodeEnveloper")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("cipher")){
                            String cipher = obParams.optString("cipher");
                            if (obParams.has("containerId")){
                                String containerId = obParams.optString("containerId");

                                String pin = "";
                                String authPinToken = "";
                                if (obParams.has("pin")){
                                    pin = obParams.optString("pin");
                                }
                                if (obParams.has("token")){
                                    authPinToken = obParams.optString("token");
                                }

                                String[] resultList = null;
                                if (TextUtils.isEmpty(pin) && TextUtils.isEmpty(authPinToken)) {
                                    return JsonUtil.getJsonFail("pin和token不能同时为空");
                                }
                                if (TextUtils.isEmpty(pin) && !authPinToken.equals(IFAAToken)) {
                                    return JsonUtil.getJsonFail("token无效");
                                }
                                if (!TextUtils.isEmpty(pin)){
                                    resultList = SafeEngineUtil.decodeEnveloper(this, cipher, containerId, pin);
                                }else {
                                    String realPin = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_PIN + containerId);

                                    resultList = SafeEngineUtil.decodeEnveloper(this, cipher, containerId, realPin);

                                }

                                if (resultList[0].equals("0")) {
                                    result = JsonUtil.getJsonSuccess("解密成功", "plain", resultList[1]);
                                }else {
                                    result = JsonUtil.getJsonFail(resultList[1]);
                                }
                            }else {
                                return JsonUtil.getJsonFail("containerId为空");
                            }
                        }else {
                            return JsonUtil.getJsonFail("密文为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("AESCrypt")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        if (params.has("message")){
                            String message = params.optString("message");
                            if (params.has("operation")){
                                String operation = params.optString("operation");
                                if (operation.equals("0")){//加密
                                    String resultText = SafeEngineUtil.encryptAES(message);
                                    if (!TextUtils.isEmpty(resultText)){
                                        result = JsonUtil.getJsonSuccess("加密成功", "message", resultText);
                                    }else {
                                        result = JsonUtil.getJsonFail("加密失败");
                                    }
                                }else {//解密
                                    String resultText = SafeEngineUtil.decryptAES(message);
                                    if (!TextUtils.isEmpty(resultText)){
                                        result = JsonUtil.getJsonSuccess("解密成功", "message", resultText);
                                    }else {
                                        result = JsonUtil.getJsonFail("解密失败");
                                    }
                                }
                            }else {
                                return JsonUtil.getJsonFail("加解密类型为空");
                            }
                        }else {
                            return JsonUtil.getJsonFail("原文为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("sign")){
                if (!jsonObject.has("params")){
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = jsonObject.getJSONObject("params");
                    if (params.has("content")){
                        String content = params.optString("content");
                        String pin = "";
                        String authPinToken = "";
                        if (params.has("pin")){
                            pin = params.optString("pin");
                        }
                        if (params.has("token")){
                            authPinToken = params.optString("token");
                        }

                        if (TextUtils.isEmpty(pin) && TextUtils.isEmpty(authPinToken)){
                            return JsonUtil.getJsonFail("pin和token不能同时为空");
                        }
                        if (TextUtils.isEmpty(pin) && !authPinToken.equals(IFAAToken)){
                            return JsonUtil.getJsonFail("token无效");
                        }

                        if (params.has("containerId")){
                            String containerId = params.optString("containerId");
                            if (params.has("algorithmType")){
                                String algorithmType = params.optString("algorithmType");

                                //查询本地存档私钥
                                String privateKey = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_PRIVATE_KEY+containerId);

                                String[] resultSign;

                                boolean TextBase64 = false;
                                if (params.has("msgWrapper")){
                                    String msgWrapper = params.optString("msgWrapper");
                                    if (msgWrapper.equals("1")){
                                        TextBase64 = true;
                                    }else {
                                        TextBase64 = false;
                                    }
                                }

                                if (!TextUtils.isEmpty(pin)){
                                    resultSign = SafeEngineUtil.signRawData(this, content, pin, containerId, algorithmType, TextBase64);
                                }else {
                                    String realPin = SpUtil.getInstance(this).getStringWithDecrypt(CommonValue.SP_KEY_PIN + containerId);

                                    resultSign = SafeEngineUtil.signRawData(this, content, realPin, containerId, algorithmType, TextBase64);
                                }

                                if (resultSign[0].equals("0")){
                                    result = JsonUtil.getJsonSuccess("证书签名成功","signature",resultSign[1]);
                                }else {
                                    result = JsonUtil.getJsonFail(resultSign[1]);
                                }
                            }else {
                                return JsonUtil.getJsonFail("algorithmType为空");
                            }

                        }else {
                            return JsonUtil.getJsonFail("containerId为空");
                        }
                    }else {
                        return JsonUtil.getJsonFail("待签名原文为空");
                    }
                } catch (Exception e) {
                    result = JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (actionName.equals("verifySignature")){
                    if (!jsonObject.has("params")){
                        return JsonUtil.getJsonFail("参数为空");
                    }
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        if (params.has("content")){
                            String content = params.optString("content");
                            if (params.has("signature")){
                                String signature = params.optString("signature");
                                if (params.has("signCert")){
                                    String signCert = params.optString("signCert");
                                    if (params.has("algorithmId")){
                                        String algorithmType = params.optString("algorithmId");

                                        String[] resultSign;

                                        String TextBase64 = "0";
                                        if (params.has("msgWrapper")){
                                            String msgWrapper = params.optString("msgWrapper");
                                            if (msgWrapper.equals("1")){
                                                TextBase64 = "1";
                                            }else {
                                                TextBase64 = "0";
                                            }
                                        }

                                        resultSign = SafeEngineUtil.verifySign(signCert, content, signature, algorithmType, TextBase64);

                                        if (resultSign[0].equals("0")){
                                            result = JsonUtil.getJsonSuccessWithoutData("验证签名成功");
                                        }else {
                                            result = JsonUtil.getJsonFail(resultSign[1]);
                                        }
                                    }else {
                                        return JsonUtil.getJsonFail("algorithmId为空");
                                    }
                                }else {
                                    return JsonUtil.getJsonFail("签名证书为空");
                                }
                            }else {
                                return JsonUtil.getJsonFail("签名值");
                            }
                        }else {
                            return JsonUtil.getJsonFail("签名原文为空");
                        }
                    } catch (Exception e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
            } else if (actionName.equals("certItem")) {
                if (!jsonObject.has("params")){
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = jsonObject.getJSONObject("params");
                    if (params.has("itemNo")) {
                        String itemNo = params.optString("itemNo");
                        if (params.has("cert")) {
                            String cert = params.optString("cert");
                            try {
                                String resultText = SafeEngineUtil.getCertDetail(cert, itemNo);
                                if (!TextUtils.isEmpty(resultText)) {
                                    result = JsonUtil.getJsonSuccess("获取证书基本项成功", "item", resultText);
                                } else {
                                    result = JsonUtil.getJsonFail("获取证书基本项失败");
                                }
                            } catch (ScskResultException e) {
                                return JsonUtil.getJsonFailWithCode(e.getMessage(), e.getErrorCode());
                            }
                        } else {
                            return JsonUtil.getJsonFail("证书为空");
                        }
                    }else {
                        return JsonUtil.getJsonFail("证书基本项编号为空");
                    }
                } catch (JSONException e) {
                    result = JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (actionName.equals("certExtension")){
                if (!jsonObject.has("params")){
                    return JsonUtil.getJsonFail("参数为空");
                }
                try {
                    JSONObject params = jsonObject.getJSONObject("params");
                    if (params.has("oid")){
                        String oid = params.optString("oid");
                        if (params.has("cert")){
                            String cert = params.optString("cert");
                            try {
                                String resultText = SafeEngineUtil.getCertExtension(cert, oid);
                                if (!TextUtils.isEmpty(resultText)){
                                    result = JsonUtil.getJsonSuccess("获取证书拓展项成功", "extension", resultText);
                                }else {
                                    result = JsonUtil.getJsonFail("获取证书拓展项失败");
                                }
                            } catch (ScskResultException e) {
                                return JsonUtil.getJsonFailWithCode(e.getMessage(), e.getErrorCode());
                            }
                        }else {
                            return JsonUtil.getJsonFail("证书为空");
                        }
                    }else {
                        return JsonUtil.getJsonFail("证书拓展项编号为空");
                    }
                } catch (JSONException e) {
                    result = JsonUtil.getJsonFail(e.getMessage());
                }
            } else if (actionName.equals("version")){
                result = JsonUtil.getJsonSuccess("获取证书SDK版本号成功","version","v3");
            }  else if (actionName.equals("aliPay")){
                if (jsonObject.has("params")){
                    if (jsonObject.has("callback")){
                        callBack = jsonObject.optString("callback");
                        callBackId = jsonObject.optString("callbackId");

                        try {
                            JSONObject params = jsonObject.getJSONObject("params");
                            if (params.has("orderString")){
                                String orderString = params.optString("orderString");

                                AliPayUtil.getInstance().aliPay(this, orderString, new AliPayCallBack() {
                                    @Override
                                    public void callBack(CallBackBean result) {
                                        aliPayAuthResult(result.getCode(), result.getMsg(), result.getData());
                                    }
                                });
                            }else {
                                return JsonUtil.getJsonFail("订单信息为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    }else {
                        CommonUtil.showToast(this, "无回调地址");
                        return JsonUtil.getJsonFail("无回调地址");
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("wxPay")){
                if (jsonObject.has("params")){
                    if (jsonObject.has("callback")){
                        callBack = jsonObject.optString("callback");
                        callBackId = jsonObject.optString("callbackId");

                        try {
                            JSONObject params = jsonObject.getJSONObject("params");
                            if (params.has("partnerId")){
                                String partnerId = params.optString("partnerId");
                                if (params.has("prepayId")){
                                    String prepayId = params.optString("prepayId");
                                    if (params.has("nonceStr")){
                                        String nonceStr = params.optString("nonceStr");
                                        if (params.has("timeStamp")){
                                            String timeStamp = params.optString("timeStamp");
                                            if (params.has("package")){
                                                String packageValue = params.optString("package");
                                                if (params.has("sign")){
                                                    String sign = params.optString("sign");

                                                    WxPayUtil.getInstance().wxPay(this, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, new WxCallBack() {
                                                        @Override
                                                        public void callBack(com.alderel.wxpay.CallBackBean result) {
                                                            wxPayResult(result.getCode(), result.getMsg(), result.getData());
                                                        }
                                                    });

                                                }else {
                                                    return JsonUtil.getJsonFail("sign为空");
                                                }
                                            }else {
                                                return JsonUtil.getJsonFail("package为空");
                                            }
                                        }else {
                                            return JsonUtil.getJsonFail("timeStamp为空");
                                        }
                                    }else {
                                        return JsonUtil.getJsonFail("nonceStr为空");
                                    }
                                }else {
                                    return JsonUtil.getJsonFail("prepayId为空");
                                }
                            }else {
                                return JsonUtil.getJsonFail("partnerId为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    }else {
                        CommonUtil.showToast(this, "无回调地址");
                        return JsonUtil.getJsonFail("无回调地址");
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("callPhone")){
                callBack = jsonObject.optString("callback");
                callBackId = jsonObject.optString("callbackId");

                if (jsonObject.has("params")){
                    try {
                        JSONObject obParams = jsonObject.getJSONObject("params");
                        if (obParams.has("phone")){
                            final String phoneNumber = obParams.optString("phone");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 系统自带拨号盘
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    // 传递号码的URI
                                    Uri data = Uri.parse("tel:" + phoneNumber);
                                    // 设置数据显示
                                    intent.setData(data);
                                    // 手机开启系统拨号盘
                                    startActivity(intent);

                                    phoneResult("成功");
                                }
                            });
                        }else {
                            return JsonUtil.getJsonFail("电话号码为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("openURL")){
                if (jsonObject.has("params")){
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        if (params.has("url")){
                            String url = params.optString("url");

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);

                            result = JsonUtil.getJsonSuccessWithoutData("打开网页成功");
                        }else {
                            return JsonUtil.getJsonFail("网址为空");
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("scan")){
                if (jsonObject.has("callback")){
                    callBack = jsonObject.optString("callback");
                    callBackId = jsonObject.optString("callbackId");

                    String url1 = "";
                    String url2 = "";
                    String url3 = "";
                    String url4 = "";

                    // {action:'scan',params:{urlList:['urlString1','urlString2']},callbackId:'1441529387493',callback:'callback'}
                    try {
                        JSONObject params = jsonObject.getJSONObject("params");
                        if (params.has("urlList")){
                            JSONArray urlList = params.getJSONArray("urlList");
                            url1 = urlList.optString(0);
                            url2 = urlList.optString(1);
                            url3 = urlList.optString(2);
                            url4 = urlList.optString(3);
                        }
                    } catch (JSONException e) {
                        result = JsonUtil.getJsonFail(e.getMessage());
                    }

                    // Starts the scanner even when parsing failed above, with whatever URLs were
                    // read.
                    doScan(url1, url2, url3, url4);
                }else {
                    return JsonUtil.getJsonFail("无回调地址");
                }
            } else if (actionName.equals("checkBiometryAuth")){
                //检查IFAA是否支持状态
                String[] keyList = CommonConst.IFAA_INIT_LIST;
                // Synchronous: the support array is paired by position with
                // CommonConst.IFAA_INIT_LIST.
                String[] checkSupportIfaaList = IfaaUtil.getInstance().checkSupportIfaa(this);
                result = JsonUtil.getJsonListSuccess("获取IFAA支持状态成功", keyList, checkSupportIfaaList);
            } else if (actionName.equals("registerBiometryAuth")){
                //创建IFAA注册
                if (jsonObject.has("params")){
                    if (jsonObject.has("callback")){
                        callBack = jsonObject.optString("callback");
                        callBackId = jsonObject.optString("callbackId");

                        try {
                            JSONObject params = jsonObject.getJSONObject("params");
                            if (params.has("biometryType")){
                                String biometryType = params.optString("biometryType");
                                if (params.has("phone")){
                                    String phone = params.optString("phone");

                                    IfaaUtil.getInstance().reg(this, biometryType, phone, new IFaaCallBack() {
                                        @Override
                                        public void result(IfaaResultBean resultBean) {
                                            commonResult(resultBean.getCode(), resultBean.getMsg());
                                        }
                                    });
                                }else {
                                    return JsonUtil.getJsonFail("phone为空");
                                }
                            }else {
                                return JsonUtil.getJsonFail("biometryType为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    }else {
                        CommonUtil.showToast(this, "无回调地址");
                        return JsonUtil.getJsonFail("无回调地址");
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("startBiometryAuth")){
                //开始IFAA验证
                if (jsonObject.has("params")){
                    if (jsonObject.has("callback")){
                        callBack = jsonObject.optString("callback");
                        callBackId = jsonObject.optString("callbackId");

                        try {
                            JSONObject params = jsonObject.getJSONObject("params");
                            if (params.has("biometryType")){
                                String biometryType = params.optString("biometryType");
                                if (params.has("phone")){
                                    String phone = params.optString("phone");


                                    IfaaUtil.getInstance().auth(this, biometryType, phone, new IFaaCallBack() {
                                        @Override
                                        public void result(IfaaResultBean resultBean) {
                                            IFAAToken = resultBean.getCode() == 0 ? UUID.randomUUID().toString() : "";//成功才生成token
                                            commonResultWithToken(resultBean.getCode(), resultBean.getMsg(), IFAAToken);
                                        }
                                    });
                                }else {
                                    return JsonUtil.getJsonFail("phone为空");
                                }
                            }else {
                                return JsonUtil.getJsonFail("biometryType为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    }else {
                        CommonUtil.showToast(this, "无回调地址");
                        return JsonUtil.getJsonFail("无回调地址");
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            } else if (actionName.equals("unregisterBiometryAuth")){
                //IFAA注销
                if (jsonObject.has("params")){
                    if (jsonObject.has("callback")){
                        callBack = jsonObject.optString("callback");
                        callBackId = jsonObject.optString("callbackId");

                        try {
                            JSONObject params = jsonObject.getJSONObject("params");
                            if (params.has("biometryType")){
                                String biometryType = params.optString("biometryType");
                                if (params.has("phone")){
                                    String phone = params.optString("phone");

                                    IfaaUtil.getInstance().unreg(this, biometryType, phone, new IFaaCallBack() {
                                        @Override
                                        public void result(IfaaResultBean resultBean) {
                                            commonResult(resultBean.getCode(), resultBean.getMsg());
                                        }
                                    });
                                }else {
                                    return JsonUtil.getJsonFail("phone为空");
                                }
                            }else {
                                return JsonUtil.getJsonFail("biometryType为空");
                            }
                        } catch (JSONException e) {
                            result = JsonUtil.getJsonFail(e.getMessage());
                        }
                    }else {
                        CommonUtil.showToast(this, "无回调地址");
                        return JsonUtil.getJsonFail("无回调地址");
                    }
                }else {
                    return JsonUtil.getJsonFail("参数为空");
                }
            }
        }else {
            // A request object without an "action" key gets this generic failure reply.
            return JsonUtil.getJsonFail("无效请求");
        }
        return result;
    }

    public class JsInteration {
        @JavascriptInterface
        public String nativeMethod(String params) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                return dealJson(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * On a hash-route root, a URL ending in "#/" or containing "#/?", back closes the activity
     * instead of stepping back in history. A URL ending in "#/detail" goes back in WebView history
     * while there is any; a null URL, before anything has loaded, also closes.
     */
    @Override
    public void onBackPressed() {
        String url = webView.getUrl();
        if (url == null || url.endsWith("#/") || url.contains("#/?")){
            super.onBackPressed();
        }else {
            if (webView.canGoBack()){
                webView.goBack();
            }else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Dispatches by request code only on RESULT_OK. On RESULT_CANCELED a face-auth request gets a
     * failure reply and everything else clears pending uploads; any other result code also clears
     * them, so the WebView's upload callback is always answered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_FACE_AUTH) {
                faceAuthCallBackResult(data.getStringExtra("code"), data.getStringExtra("state"));
            }else if (requestCode == REQUEST_CODE_SCAN){
                // An empty scan shows a toast and returns without calling the page back.
                String scanText = data.getExtras().getString("result");
                if (scanText.length() == 0) {
                    CommonUtil.showToast(AppWebActivity.this, "扫码失败，请重试", Toast.LENGTH_SHORT);
                    return;
                }
                scanResult(scanText);
            }else if (requestCode == REQUEST_CODE_FILE_CHOOSER){
                // mCameraFilePath is set on every chooser launch, so this test is always true
                // after one. The real split is below: a file at that path means the camera wrote
                // it, and no file means the user picked from the gallery.
                if (!TextUtils.isEmpty(mCameraFilePath)){
                    File f = new File(mCameraFilePath);
                    if (f != null && f.exists() && f.isFile()){
                        Uri newUri = Uri.fromFile(f);
                        // From LOLLIPOP on the Uri[] callback is answered, below it the single-Uri
                        // one. If the matching one is null the code falls through to
                        // clearUploadMessage, which answers whichever one is set with null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (mUploadCallBackAboveL != null && newUri != null){
                                mUploadCallBackAboveL.onReceiveValue(new Uri[]{newUri});
                                mUploadCallBackAboveL = null;
                                return ;
                            }
                        } else {
                            if (mUploadCallBack != null && newUri != null) {
                                mUploadCallBack.onReceiveValue(newUri);
                                mUploadCallBack = null;
                                return ;
                            }
                        }
                        clearUploadMessage();
                    }else {
                        // Gallery pick: the returned content or file URI is turned into a local
                        // File when possible.
                        Uri uri = data.getData();
                        File f1 = null;
                        // From Q on, the content is copied into the cache directory, since
                        // uri2FileApiQ depends on android.os.FileUtils.copy, added in API 29.
                        // Below Q the path is looked up through MediaStore.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            f1 = uri2FileApiQ(uri, AppWebActivity.this);
                        }else {
                            f1 = uri2File(uri);

                        }
                        if (f1 != null && f1.exists() && f1.isFile()){
                            Uri newUri = Uri.fromFile(f1);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (mUploadCallBackAboveL != null && newUri != null){
                                    mUploadCallBackAboveL.onReceiveValue(new Uri[]{newUri});
                                    mUploadCallBackAboveL = null;
                                }
                            } else {
                                if (mUploadCallBack != null && newUri != null) {
                                    mUploadCallBack.onReceiveValue(newUri);
                                    mUploadCallBack = null;
                                }
                            }
                        }else {
                            Uri cPath = file2Content(uri);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (mUploadCallBackAboveL != null && cPath != null){
                                    mUploadCallBackAboveL.onReceiveValue(new Uri[]{cPath});
                                    mUploadCallBackAboveL = null;
                                }
                            } else {
                                if (mUploadCallBack != null && cPath != null) {
                                    mUploadCallBack.onReceiveValue(cPath);
                                    mUploadCallBack = null;
                                }
                            }
                        }
                    }
                }
            }else if (requestCode == START_CROP_IMAGE_REQUEST){
                //印章裁剪
                if (!TextUtils.isEmpty(newPath)){
                    File f = new File(newPath);
                    if (f != null && f.exists() && f.isFile()){
                        Uri newUri = Uri.fromFile(f);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (mUploadCallBackAboveL != null && newUri != null){
                                mUploadCallBackAboveL.onReceiveValue(new Uri[]{newUri});
                                mUploadCallBackAboveL = null;
                                return ;
                            }
                        } else {
                            if (mUploadCallBack != null && newUri != null) {
                                mUploadCallBack.onReceiveValue(newUri);
                                mUploadCallBack = null;
                                return ;
                            }
                        }
                    }
                }
                clearUploadMessage();
            }

        }else if(resultCode == Activity.RESULT_CANCELED){

            if (requestCode == REQUEST_CODE_FACE_AUTH) {
                faceAuthCallBackResultFail();
            }else {
                clearUploadMessage();
            }
        }else {
            clearUploadMessage();
        }
    }

    /**
     * Prepares a square 300x300 PNG crop of uri. The output goes to public Pictures on R and
     * later, and to the app's own Pictures directory before that. The name is "alderel_seal_pic_"
     * plus a yyyyMMddHHmmssSSS timestamp, and newPath keeps it so onActivityResult can find the
     * output.
     */
    private void startPhoneCrop(Uri uri) {
        Uri cropUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            cropUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "alderel_seal_pic_" + CommonUtil.getCurrentTime("yyyyMMddHHmmssSSS") + ".png"));
        }else {
            cropUri = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "alderel_seal_pic_" + CommonUtil.getCurrentTime("yyyyMMddHHmmssSSS") + ".png"));
        }
        // newPath must be set before the crop starts, since START_CROP_IMAGE_REQUEST handling
        // reads it.
        newPath = cropUri.getPath();

        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        //是否可裁剪
        intent.putExtra("corp", "false");
        //是否保留比例
        intent.putExtra("scale", true);
        intent.putExtra("aspectY", 1);
        intent.putExtra("aspectX", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        }else {
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        }

        startActivityForResult(intent, START_CROP_IMAGE_REQUEST);
    }

    /**
     * Answers both upload callbacks with null and forgets them. A WebView expects each chooser
     * callback to be answered, so this runs on every path that yields no file.
     */
    private void clearUploadMessage() {
        if (mUploadCallBackAboveL != null) {
            mUploadCallBackAboveL.onReceiveValue(null);
            mUploadCallBackAboveL = null;
        }
        if (mUploadCallBack != null) {
            mUploadCallBack.onReceiveValue(null);
            mUploadCallBack = null;
        }
    }

    /**
     * The dialog is created lazily; dismissProgress nulls it, so the next showProgress builds a
     * fresh one.
     */
    private void showProgress(){
        if (progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("数据加载中");
        }
        progressDialog.show();
    }

    private void dismissProgress(){
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();

            progressDialog = null;
        }
    }

    /**
     * A file: URI maps straight to its path. A content: URI is copied into the cache directory,
     * and any other scheme returns null. A null or unreadable source also yields null, or the
     * partially set file if the copy fails after the cache file was made.
     */
    public File uri2FileApiQ(Uri uri, Context context) {
        File file = null;
        if (null == uri) return file;
        String scheme = uri.getScheme();
        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            file = new File(uri.getPath());
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {

            // The millisecond time and Math.round((random+1)*1000), a number from 1000 to 2000,
            // are added as longs before the string is joined. Time 5000 plus 1500 gives "6500.png"
            // for an image/png source.
            String displayName = System.currentTimeMillis() + Math.round((Math.random() + 1) * 1000) + "."
                    + MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));

            try {
                InputStream is = context.getContentResolver().openInputStream(uri);
                File cache = new File(context.getCacheDir().getAbsolutePath(), displayName);
                FileOutputStream fos = new FileOutputStream(cache);
                FileUtils.copy(is, fos);
                file = cache;
                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;

    }

    /**
     * Reads the MediaStore DATA column of the first row through the Activity-managed cursor. A
     * null cursor falls back to the URI's own path. The returned File may not exist, so the caller
     * checks exists() and isFile().
     */
    private File uri2File(Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);

        String img_path;
        if (actualimagecursor == null) {
            img_path = uri.getPath();
        } else {
            int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            actualimagecursor.moveToFirst();
            img_path = actualimagecursor.getString(actual_image_column_index);
        }
        if (img_path != null) {
            File file = new File(img_path);
            if (file != null) return file;
        }
        return null;
    }

    /**
     * Only file: URIs are mapped. The decoded path is matched against MediaStore's image DATA
     * column, and a hit becomes the external images content path plus the row id, so a match on id
     * 42 ends in "/42". A non-file URI, or a path with no match, is returned unchanged.
     */
    private Uri file2Content(Uri url) {
        Uri uri = url;
        String filePath = "";

        if (uri.getScheme().equals("file")) {

            filePath = uri.getEncodedPath();
            if (filePath != null) {

                filePath = Uri.decode(filePath);
                ContentResolver cr = AppWebActivity.this.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")
                        .append(MediaStore.Images.ImageColumns.DATA)
                        .append("=?")
                        .append(")");

                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID},
                        buff.toString(), new String[]{filePath}, null);
                // index first holds the column position and is then overwritten with the row id;
                // after the loop it holds the id of the last matching row, and it stays 0 when
                // nothing matched.
                int index = 0;
                if (cur != null) {
                    for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                        index = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                        index = cur.getInt(index);
                    }
                    cur.close();
                }

                if (index != 0) {
                    Uri uri_temp = Uri.parse("content://media/external/images/media/"
                            + index);
                    if (uri_temp != null) {
                        uri = uri_temp;
                    }
                }
            }
        }
        return uri;
    }

}
