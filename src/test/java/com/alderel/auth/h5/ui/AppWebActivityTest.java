package com.alderel.auth.h5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alderel.auth.h5.R;
import com.alderel.auth.h5.util.AuthResultBean;
import com.alderel.auth.h5.util.CaAuthUi;
import com.alderel.ifaa.IfaaUtil;
import com.alderel.scsk.H5TestCa;
import com.alderel.util.CommonValue;
import com.alderel.util.SpUtil;
import com.valmeza.etas.IfaaCommon;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valmeza.etas.testing.IfaaTestPhone;


import org.ifaa.server.IFAABizServer;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * AppWebActivity as a host starts it with CaAuthUi.startAppActivity, driven through its page bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWebActivityTest {
    /**
     * scan and the file chooser need the camera and storage permissions together.
     */
    static final String[] CAMERA_AND_STORAGE = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    Activity host;
    AppWebActivity app;
    WebView webView;
    AppWebActivity.JsInteration bridge;
    AuthResultBean authResult;

    @Before
    public void startPage() {
        host = Robolectric.setupActivity(Activity.class);
        CaAuthUi.startAppActivity(host, "https://page.test/app", resultBean -> authResult = resultBean);
        Intent started = shadowOf(host).getNextStartedActivity();
        // A null here means the activity is not declared in the manifest.
        assertNotNull("declared in the manifest", host.getPackageManager().resolveActivity(started, 0));
        app = Robolectric.buildActivity(AppWebActivity.class, started).setup().get();
        webView = app.findViewById(R.id.webView);
        bridge = (AppWebActivity.JsInteration) shadowOf(webView).getJavascriptInterface("androidJS");
    }

    /** The page's call: action, params (JSON), callback "cb" with id "7"; the synchronous answer. */
    JSONObject call(String action, String params) throws Exception {
        // params is inserted as raw JSON, so callers pass "{}" rather than null.
        String answer = bridge.nativeMethod("{\"action\":\"" + action + "\",\"params\":" + params
                + ",\"callback\":\"cb\",\"callbackId\":\"7\"}");
        return answer.isEmpty() ? null : new JSONObject(answer);
    }

    /** An asynchronous call: waits for its answer to the page's callback. */
    JSONObject callBack(String action, String params) throws Exception {
        // Taken before the call so the wait below ignores any earlier answer.
        String previous = shadowOf(webView).getLastEvaluatedJavascript();
        // Async actions must answer nothing synchronously.
        assertNull(call(action, params));
        return nextPageAnswer(previous);
    }

    /** The last answer handed to the page's callback, as the page's JavaScript reads it. */
    JSONObject pageAnswer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return parseAnswer(js);
    }

    /** Waits (up to 20 s) for an answer to the page other than the one it had. */
    JSONObject nextPageAnswer(String previous) throws Exception {
        // 400 rounds of 50 ms gives about 20 s.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // This compares by reference, so an answer with the same text still counts when it is
            // a new String.
            if (js != null && js != previous) {
                return parseAnswer(js);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer to the page");
    }

    JSONObject parseAnswer(String js) throws Exception {
        assertTrue(js, js.startsWith("cb(\"") && js.endsWith("\")"));
        JSONObject answer = new JSONObject((String) new JSONTokener(js.substring(3, js.length() - 1)).nextValue());
        // Every answer must echo the page's callbackId "7".
        assertEquals("7", answer.getString("callbackId"));
        return answer;
    }

    @Test
    public void authCompletion_reachesHostCallbackAndClosesPage() throws Exception {
        assertEquals("https://page.test/app", shadowOf(webView).getLastLoadedUrl());
        call("authCompletion", "{\"code\":\"auth-code-1\",\"state\":\"st-9\"}");
        // The host callback has already run by the time call() returns. No looper idle is needed.
        assertEquals("auth-code-1", authResult.getCode());
        assertEquals("st-9", authResult.getState());
        assertTrue(app.isFinishing());
    }

    @Test
    public void sharedPageInformationSettingsAndBack() throws Exception {
        JSONObject info = call("deviceInfo", "{}").getJSONObject("data");
        assertEquals("1.0", info.getString("version"));
        assertEquals("android", info.getString("os"));
        // startAppActivity gives no user details, so the phone is "".
        assertEquals("", call("getUserInfo", "{}").getJSONObject("data").getString("phone"));
        assertEquals("v3", call("version", "{}").getJSONObject("data").getString("version"));
        assertEquals(0, call("setEnvConfiguration", "{\"release\":\"0\"}").getInt("code"));
        assertFalse(SpUtil.getInstance(app).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE));
        call("back", "{}");
        assertTrue(app.isFinishing());
    }

    @Test
    public void sharedCertificateStore() throws Exception {
        assertEquals(0, call("saveCert", "{\"signCert\":\"U0lHTg==\",\"encryptCert\":\"RU5D\",\"encryptKey\":\"S0VZ\","
                + "\"containerId\":\"c1\",\"userInfo\":\"{\\\"name\\\":\\\"张三\\\"}\"}").getInt("code"));
        JSONObject c1 = call("readCert", "{\"containerId\":\"c1\"}").getJSONObject("data");
        assertEquals("U0lHTg==", c1.getString("signCert"));
        assertEquals("张三", c1.getJSONObject("userInfo").getString("name"));
        assertEquals(1, call("readAllCerts", "{}").getJSONObject("data").getJSONArray("certList").length());
        assertEquals(0, call("deleteCert", "{\"containerId\":\"c1\"}").getInt("code"));
        assertEquals(0, call("readAllCerts", "{}").getJSONObject("data").getJSONArray("certList").length());
    }

    @Test
    public void sharedKeyPinSignEnvelopeAndCertificateFields() throws Exception {
        JSONObject key = call("generateP10", "{\"pin\":\"111111\",\"commonName\":\"Zhang San\",\"algorithmType\":\"2\"}")
                .getJSONObject("data");
        String id = key.getString("containerId");
        assertEquals(0, call("verifyPin", "{\"pin\":\"111111\",\"containerId\":\"" + id + "\"}").getInt("code"));
        assertEquals(0, call("changePin", "{\"oldPin\":\"111111\",\"newPin\":\"222222\",\"containerId\":\"" + id + "\"}").getInt("code"));
        // The PIN is changed before the certificates are saved. The new PIN then signs and opens
        // envelopes.
        assertNotEquals(0, call("verifyPin", "{\"pin\":\"111111\",\"containerId\":\"" + id + "\"}").getInt("code"));
        String[] certs = saveIssuedCerts(id, key.getString("P10"));

        // Here content is sent as plain text and without msgWrapper.
        String signature = call("sign", "{\"content\":\"contract\",\"pin\":\"222222\",\"containerId\":\"" + id
                + "\",\"algorithmType\":\"2\"}").getJSONObject("data").getString("signature");
        String verify = "{\"content\":\"%s\",\"signature\":\"" + signature + "\",\"signCert\":\"" + certs[0] + "\",\"algorithmId\":\"0\"}";
        assertEquals(0, call("verifySignature", String.format(verify, "contract")).getInt("code"));
        assertNotEquals(0, call("verifySignature", String.format(verify, "contract!")).getInt("code"));

        String cipher = call("encodeEnveloper", "{\"plain\":\"note\",\"encryptCert\":\"" + certs[1] + "\"}")
                .getJSONObject("data").getString("cipher");
        assertEquals("note", call("decodeEnveloper", "{\"cipher\":\"" + cipher + "\",\"containerId\":\"" + id
                + "\",\"pin\":\"222222\"}").getJSONObject("data").getString("plain"));

        assertEquals("H5 Test CA", call("certItem", "{\"itemNo\":\"8\",\"cert\":\"" + certs[0] + "\"}")
                .getJSONObject("data").getString("item"));
        assertEquals("SCSK_ERROR_OID_NOT_FOUND", call("certExtension", "{\"oid\":\"1.2.3.4\",\"cert\":\"" + certs[0] + "\"}")
                .getString("msg"));
    }

    @Test
    public void sharedFaceMobileAndAlipayAuthorisation() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13900001111");
        assertEquals(0, callBack("faceAuth", "{\"faceIdToken\":\"tok_0123456789\",\"release\":\"0\"}").getInt("code"));
        JSONObject refused = callBack("faceAuth", "{\"faceIdToken\":\"bad token!\",\"release\":\"0\"}");
        // A bad token answers -3 with its own message.
        assertEquals(-3, refused.getInt("code"));
        assertEquals("faceIdToken无效", refused.getString("msg"));

        JSONObject mobile = callBack("localMobileAuth", "{}");
        assertEquals(0, mobile.getInt("code"));
        assertFalse(mobile.getJSONObject("data").getString("token").isEmpty());
        assertNotEquals(0, callBack("aliPayAuth", "{\"state\":\"xyz\",\"release\":\"1\"}").getInt("code"));

        call("faceAuth", "{\"urlString\":\"https://face.test/\"}");
        Intent nested = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals("https://face.test/", nested.getStringExtra("url"));
        // The nested page's result is fed straight in. Its "code" extra becomes data.authCode.
        shadowOf(app).receiveResult(nested, Activity.RESULT_OK, new Intent().putExtra("code", "face-code"));
        assertEquals("face-code", pageAnswer().getJSONObject("data").getString("authCode"));
    }

    @Test
    public void sharedPaymentsAnswerFailureWithoutWalletApps() throws Exception {
        JSONObject wx = callBack("wxPay", "{\"partnerId\":\"p\",\"prepayId\":\"\",\"nonceStr\":\"n\",\"timeStamp\":\"1\","
                + "\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
        assertEquals(-1, wx.getInt("code"));
        assertEquals("prepayId不能为空", wx.getString("msg"));
        assertNotEquals(0, callBack("aliPay", "{\"orderString\":\"app_id=1&method=alipay.trade.app.pay&sign=x\"}").getInt("code"));
    }

    @Test
    public void sslError_cancelsInTestAndReleaseMode() {
        List<String> decisions = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                decisions.add("proceed");
            }

            @Override
            public void cancel() {
                decisions.add("cancel");
            }
        };
        // The default page, started without "mode", cancels on an SSL error.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
        // With mode true the same handler must cancel again, so the list holds two cancels.
        Intent release = new Intent(host, AppWebActivity.class).putExtra("url", "https://page.test/").putExtra("mode", true);
        WebView releasePage = Robolectric.buildActivity(AppWebActivity.class, release).setup().get().findViewById(R.id.webView);
        shadowOf(releasePage).getWebViewClient().onReceivedSslError(releasePage, handler, null);
        assertEquals(Arrays.asList("cancel", "cancel"), decisions);
    }

    @Test
    public void startCookiesAllSet_linksToOtherSitesOpenOutsideThePage() {
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("a", "1");
        cookies.put("b", "2");
        Intent start = new Intent(host, AppWebActivity.class).putExtra("url", "https://page.test/app").putExtra("map", cookies);
        AppWebActivity second = Robolectric.buildActivity(AppWebActivity.class, start).setup().get();
        WebView page = second.findViewById(R.id.webView);
        String set = CookieManager.getInstance().getCookie("https://page.test/app");
        assertTrue(set, set.contains("a=1") && set.contains("b=2"));

        WebViewClient client = shadowOf(page).getWebViewClient();
        // Same-site links, fragment included, load in place. Other sites go to a started activity.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://page.test/app#/next"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://other.test/"));
        assertEquals("https://page.test/app#/next", shadowOf(page).getLastLoadedUrl());
        assertEquals(Uri.parse("https://other.test/"), shadowOf(second).getNextStartedActivity().getData());
    }

    @Test
    public void saveDataThenReadData_storedEncrypted() throws Exception {
        assertEquals(0, call("saveData", "{\"key\":\"card\",\"value\":\"6222-0001\"}").getInt("code"));
        // Values land in "alderel_ca_sp" under the page's key, but not as plain text.
        String stored = app.getSharedPreferences("alderel_ca_sp", 0).getString("card", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("6222-0001"));
        assertEquals("6222-0001", call("readData", "{\"key\":\"card\"}").getString("data"));
    }

    @Test
    public void aesCrypt_encryptsAndDecrypts() throws Exception {
        JSONObject encrypted = call("AESCrypt", "{\"message\":\"plain words\",\"operation\":\"0\"}");
        String cipher = encrypted.getJSONObject("data").getString("message");
        assertNotEquals("plain words", cipher);
        JSONObject decrypted = call("AESCrypt", "{\"message\":\"" + cipher + "\",\"operation\":\"1\"}");
        assertEquals("plain words", decrypted.getJSONObject("data").getString("message"));
        // Text that is not a cipher answers code 1.
        assertEquals(1, call("AESCrypt", "{\"message\":\"not-a-cipher\",\"operation\":\"1\"}").getInt("code"));
    }

    @Test
    public void resetPin_replacesStoredPinWithoutTheOldOne() throws Exception {
        String containerId = generateKey("111111");
        // resetPin needs no old PIN. The old one stops verifying.
        assertEquals(0, call("resetPin", "{\"newPin\":\"222222\",\"containerId\":\"" + containerId + "\"}").getInt("code"));
        assertEquals(0, call("verifyPin", "{\"pin\":\"222222\",\"containerId\":\"" + containerId + "\"}").getInt("code"));
        assertNotEquals(0, call("verifyPin", "{\"pin\":\"111111\",\"containerId\":\"" + containerId + "\"}").getInt("code"));
    }

    String generateKey(String pin) throws Exception {
        JSONObject p10 = call("generateP10", "{\"pin\":\"" + pin + "\",\"commonName\":\"Zhang San\",\"algorithmType\":\"2\"}");
        assertEquals(p10.toString(), 0, p10.getInt("code"));
        return p10.getJSONObject("data").getString("containerId");
    }

    /** A page's call as a page makes it: on the WebView's bridge thread, not the main thread; its answer or throw. */
    Object onBridgeThread(String json) throws InterruptedException {
        // The array carries the answer out of the thread. join() makes the write visible here.
        final Object[] answer = new Object[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                answer[0] = bridge.nativeMethod(json);
            } catch (RuntimeException e) {
                answer[0] = e;
            }
        });
        bridgeThread.start();
        bridgeThread.join();
        return answer[0];
    }

    @Test
    public void setStatusBarStyle_setsColourAndLightBar() throws Exception {
        // mode "0" sets the light status bar flag. The colour is applied on the main thread, hence
        // the idle below.
        Object answer = onBridgeThread("{\"action\":\"setStatusBarStyle\",\"params\":{\"mode\":\"0\",\"barColor\":\"#FF3366\"}}");
        assertEquals(0, new JSONObject((String) answer).getInt("code"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.parseColor("#FF3366"), app.getWindow().getStatusBarColor());
        assertTrue((app.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        // a bad colour fails the page's call, not the app's UI thread
        answer = onBridgeThread("{\"action\":\"setStatusBarStyle\",\"params\":{\"barColor\":\"dark-green\"}}");
        // An unparsable colour throws on the bridge thread and leaves the bar colour as it was.
        assertTrue(answer instanceof IllegalArgumentException);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.parseColor("#FF3366"), app.getWindow().getStatusBarColor());
    }

    @Test
    public void callPhoneAndOpenUrl_startTheirIntents() throws Exception {
        // callPhone answers through the callback. openURL answers synchronously.
        call("callPhone", "{\"phone\":\"10086\"}");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
        assertEquals(0, pageAnswer().getInt("code"));

        assertEquals(0, call("openURL", "{\"url\":\"https://help.test/faq\"}").getInt("code"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://help.test/faq"), view.getData());
    }

    @Test
    public void scan_decodesQrFromCameraAndAnswersPage() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(CAMERA_AND_STORAGE);
        // Only a QR text starting with a listed URL ends the scan.
        call("scan", "{\"urlList\":[\"https://pay.test/\"]}");
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(scan, 0));

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        SurfaceView preview = capture.findViewById(R.id.capturePreview);
        ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(qrFrame(camera, "https://other.test/x"));
        // A code for an unlisted site keeps the capture open.
        assertFalse(capture.isFinishing());
        // The apostrophe has to survive escaping into the cb("...") answer.
        shadowOf(camera).invokePreviewCallback(qrFrame(camera, "https://pay.test/order/it's-42"));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("https://pay.test/order/it's-42", pageAnswer().getJSONObject("data").getString("QRContent"));
    }

    /** A camera preview frame (NV21) showing a QR code of text. */
    static byte[] qrFrame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // NV21 is width*height luma bytes followed by half as many chroma bytes. For 640x480 that
        // is 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A value of 128 is neutral chroma. The luma plane is overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The code fills the top-left 240x240 luma with dark modules at 0 and the rest at
                // 255.
                frame[y * size.width + x] = x < 240 && y < 240 && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    @Test
    public void fileChooser_answersChosenFileOrNull() throws Exception {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        // no permission yet: the page is answered at once, so it can choose again
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        shadowOf(app.getApplication()).grantPermissions(CAMERA_AND_STORAGE);
        File picked = new File(app.getCacheDir(), "picked.png");
        // An empty file is created so the returned URI names an existing file.
        new FileOutputStream(picked).close();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Uri.fromFile(picked), answers.get(1)[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        // Cancelling answers null, so every chooser call gets exactly one answer.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    IFAABizServer ifaaServer;

    @After
    public void stopIfaaServer() {
        // The server exists only in tests that called fingerprintPhone.
        if (ifaaServer != null) {
            ifaaServer.stop();
        }
    }

    /** A phone with an enrolled fingerprint, and the stand-in IFAA server set as the app's IFAA server. */
    ShadowFingerprintManager fingerprintPhone() throws Exception {
        IfaaTestPhone.reset(app.getApplication());
        ifaaServer = IfaaTestPhone.startServer();
        PackageInfo appInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        appInfo.applicationInfo.metaData = new Bundle();
        // The IFAA server URL comes from this meta-data. Without it, biometry answers the error
        // checked in biometryWithoutServerSetting.
        appInfo.applicationInfo.metaData.putString(IfaaUtil.META_SERVER_URL, ifaaServer.getUrl());
        return IfaaTestPhone.fingerprintSensor(app.getApplication());
    }

    /** Makes a page's biometric call, touches the sensor once it waits for a finger, and returns the page's answer. */
    JSONObject biometry(String action, ShadowFingerprintManager sensor, boolean touch) throws Exception {
        String previousJs = shadowOf(webView).getLastEvaluatedJavascript();
        // pendingCallback is static, so a waiting callback counts only if it differs from the one
        // seen before the call.
        Object previousWait = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        assertNull(call(action, "{\"biometryType\":\"finger\",\"phone\":\"13800000000\"}"));
        for (int i = 0; touch; i++) {
            Object waiting = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
            if (waiting != null && waiting != previousWait) {
                sensor.authenticationSucceeds();
                break;
            }
            // Fails after 400 rounds of 50 ms, about 20 s, without a wait for a finger.
            assertTrue("the sensor never waited for a finger", i < 400);
            Thread.sleep(50);
        }
        return nextPageAnswer(previousJs);
    }

    @Test
    public void biometryWithoutServerSetting_answersPageAtOnce() throws Exception {
        // No sensor and no touch: with no server set, the page is answered at once.
        JSONObject answer = biometry("registerBiometryAuth", null, false);
        assertEquals(-1, answer.getInt("code"));
        assertEquals("未配置IFAA服务地址", answer.getString("msg"));
    }

    @Test
    public void checkBiometryAuth_answersFingerAndFace() throws Exception {
        ShadowFingerprintManager sensor = fingerprintPhone();
        JSONObject data = call("checkBiometryAuth", "{}").getJSONObject("data");
        assertEquals("1", data.getString("finger"));
        assertEquals("1", data.getString("face"));
        // Losing the fingerprint hardware turns finger to "0" and leaves face alone.
        sensor.setIsHardwareDetected(false);
        data = call("checkBiometryAuth", "{}").getJSONObject("data");
        assertEquals("0", data.getString("finger"));
        assertEquals("1", data.getString("face"));
    }

    @Test
    public void fingerprint_registerAuthenticateThenTokenUnlocksKey_thenDeregister() throws Exception {
        ShadowFingerprintManager sensor = fingerprintPhone();
        JSONObject key = call("generateP10", "{\"pin\":\"123456\",\"commonName\":\"Zhang San\",\"algorithmType\":\"2\"}")
                .getJSONObject("data");
        String containerId = key.getString("containerId");
        String encryptCert = saveIssuedCerts(containerId, key.getString("P10"))[1];
        JSONObject reg = biometry("registerBiometryAuth", sensor, true);
        assertEquals(reg.toString(), 0, reg.getInt("code"));

        JSONObject auth = biometry("startBiometryAuth", sensor, true);
        assertEquals(0, auth.getInt("code"));
        String token = auth.getJSONObject("data").getString("token");
        // A token can stand in for the PIN, but only one issued by startBiometryAuth is accepted.
        JSONObject forged = call("sign", "{\"content\":\"pay 10\",\"token\":\"not-a-token-from-ifaa\",\"containerId\":\""
                + containerId + "\",\"algorithmType\":\"2\"}");
        assertEquals("token无效", forged.getString("msg"));
        JSONObject signed = call("sign", "{\"content\":\"pay 10\",\"token\":\"" + token + "\",\"containerId\":\""
                + containerId + "\",\"algorithmType\":\"2\"}");
        assertEquals(signed.toString(), 0, signed.getInt("code"));
        assertFalse(signed.getJSONObject("data").getString("signature").isEmpty());
        String cipher = call("encodeEnveloper", "{\"plain\":\"secret note\",\"encryptCert\":\"" + encryptCert + "\"}")
                .getJSONObject("data").getString("cipher");
        JSONObject opened = call("decodeEnveloper", "{\"cipher\":\"" + cipher + "\",\"containerId\":\""
                + containerId + "\",\"token\":\"" + token + "\"}");
        assertEquals("secret note", opened.getJSONObject("data").getString("plain"));

        assertEquals(0, biometry("unregisterBiometryAuth", sensor, false).getInt("code"));
        // After deregistering, startBiometryAuth answers STATUS_NOT_REGISTERED without waiting for
        // a finger.
        assertEquals(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED.getValue(),
                biometry("startBiometryAuth", sensor, false).getInt("code"));
    }

    /** The CA answers the P10 (signing and encryption certificates, the sealed encryption key); the page saves them. */
    String[] saveIssuedCerts(String containerId, String p10) throws Exception {
        // Each call uses a fresh CA. The answer is signing certificate, encryption certificate and
        // sealed encryption key.
        String[] certs = new H5TestCa().answer(p10);
        assertEquals(0, call("saveCert", "{\"signCert\":\"" + certs[0] + "\",\"encryptCert\":\"" + certs[1]
                + "\",\"encryptKey\":\"" + certs[2] + "\",\"containerId\":\"" + containerId + "\"}").getInt("code"));
        return certs;
    }
}
