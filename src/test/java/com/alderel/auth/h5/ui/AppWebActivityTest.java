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
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alderel.auth.h5.R;
import com.alderel.auth.h5.util.AuthResultBean;
import com.alderel.auth.h5.util.CaAuthUi;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AppWebActivity as a host starts it with CaAuthUi.startAppActivity, driven through its page bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWebActivityTest {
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
        app = Robolectric.buildActivity(AppWebActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        webView = app.findViewById(R.id.webView);
        bridge = (AppWebActivity.JsInteration) shadowOf(webView).getJavascriptInterface("androidJS");
    }

    /** The page's call: action, params (JSON), callback "cb" with id "7"; the synchronous answer. */
    JSONObject call(String action, String params) throws Exception {
        String answer = bridge.nativeMethod("{\"action\":\"" + action + "\",\"params\":" + params
                + ",\"callback\":\"cb\",\"callbackId\":\"7\"}");
        return answer.isEmpty() ? null : new JSONObject(answer);
    }

    /** The last answer handed to the page's callback, as the page's JavaScript reads it. */
    JSONObject pageAnswer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("cb('") && js.endsWith("')"));
        JSONObject answer = new JSONObject(js.substring(4, js.length() - 2).replace("\\\\", "\\"));
        assertEquals("7", answer.getString("callbackId"));
        return answer;
    }

    @Test
    public void authCompletion_reachesHostCallbackAndClosesPage() throws Exception {
        assertEquals("https://page.test/app", shadowOf(webView).getLastLoadedUrl());
        call("authCompletion", "{\"code\":\"auth-code-1\",\"state\":\"st-9\"}");
        assertEquals("auth-code-1", authResult.getCode());
        assertEquals("st-9", authResult.getState());
        assertTrue(app.isFinishing());
    }

    @Test
    public void saveDataThenReadData_storedEncrypted() throws Exception {
        assertEquals(0, call("saveData", "{\"key\":\"card\",\"value\":\"6222-0001\"}").getInt("code"));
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
        assertEquals(1, call("AESCrypt", "{\"message\":\"not-a-cipher\",\"operation\":\"1\"}").getInt("code"));
    }

    @Test
    public void resetPin_replacesStoredPinWithoutTheOldOne() throws Exception {
        String containerId = generateKey("111111");
        assertEquals(0, call("resetPin", "{\"newPin\":\"222222\",\"containerId\":\"" + containerId + "\"}").getInt("code"));
        assertEquals(0, call("verifyPin", "{\"pin\":\"222222\",\"containerId\":\"" + containerId + "\"}").getInt("code"));
        assertNotEquals(0, call("verifyPin", "{\"pin\":\"111111\",\"containerId\":\"" + containerId + "\"}").getInt("code"));
    }

    String generateKey(String pin) throws Exception {
        JSONObject p10 = call("generateP10", "{\"pin\":\"" + pin + "\",\"commonName\":\"Zhang San\",\"algorithmType\":\"2\"}");
        assertEquals(p10.toString(), 0, p10.getInt("code"));
        return p10.getJSONObject("data").getString("containerId");
    }

    @Test
    public void setStatusBarStyle_setsColourAndLightBar() throws Exception {
        assertEquals(0, call("setStatusBarStyle", "{\"mode\":\"0\",\"barColor\":\"#FF3366\"}").getInt("code"));
        assertEquals(Color.parseColor("#FF3366"), app.getWindow().getStatusBarColor());
        assertTrue((app.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void callPhoneAndOpenUrl_startTheirIntents() throws Exception {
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
        call("scan", "{\"urlList\":[\"https://pay.test/\"]}");
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        SurfaceView preview = capture.findViewById(R.id.capturePreview);
        ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(qrFrame(camera, "https://other.test/x"));
        assertFalse(capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(qrFrame(camera, "https://pay.test/order/42"));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("https://pay.test/order/42", pageAnswer().getJSONObject("data").getString("QRContent"));
    }

    /** A camera preview frame (NV21) showing a QR code of text. */
    static byte[] qrFrame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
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
        new FileOutputStream(picked).close();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Uri.fromFile(picked), answers.get(1)[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }
}
