package com.alderel.auth.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.alderel.auth.h5.ui.AuthWebActivity;
import com.alderel.auth.h5.util.AuthResultBean;
import com.alderel.auth.h5.util.CaAuthUi;
import com.alderel.util.CommonUtil;
import com.alderel.util.CommonValue;
import com.alderel.util.SpUtil;
import com.alderel.wxpay.CallBackBean;
import com.alderel.wxpay.WxPayUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives AuthWebActivity the way a host app and its page do: CaAuthUi starts it, the page calls androidJS.nativeMethod. */
@RunWith(RobolectricTestRunner.class)
public class AuthWebBridgeTest {
    static final String URL = "https://ca.example/h5/#/";
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    AuthWebActivity page;

    /** Opens the page from the intent the host's CaAuthUi call started. */
    AuthWebActivity open() {
        Intent started = shadowOf(host).getNextStartedActivity();
        page = Robolectric.buildActivity(AuthWebActivity.class, started).setup().get();
        return page;
    }

    ShadowWebView web() {
        return shadowOf((WebView) page.findViewById(R.id.webView));
    }

    JSONObject call(String action, String params) throws Exception {
        String req = "{\"action\":\"" + action + "\",\"callback\":\"cb\",\"callbackId\":\"7\""
                + (params == null ? "" : ",\"params\":" + params) + "}";
        String answer = ((AuthWebActivity.JsInteration) web().getJavascriptInterface("androidJS")).nativeMethod(req);
        return answer.isEmpty() ? null : new JSONObject(answer);
    }

    /** Calls an async action and waits for the page's callback('<json>'). */
    JSONObject callBack(String action, String params) throws Exception {
        ((WebView) page.findViewById(R.id.webView)).evaluateJavascript("", null);
        call(action, params);
        String js = "";
        for (int i = 0; i < 500 && js.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            js = web().getLastEvaluatedJavascript();
            if (js.isEmpty()) Thread.sleep(20);
        }
        assertTrue(js, js.startsWith("cb('") && js.endsWith("')"));
        return new JSONObject(js.substring(4, js.length() - 2).replace("\\\\", "\\"));
    }

    void completeAuth(String code, String state) throws Exception {
        assertEquals(null, call("authCompletion", "{\"code\":\"" + code + "\",\"state\":\"" + state + "\"}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void callbackFormsLoadTheUrlAndDeliverAuthCompletion() throws Exception {
        final List<AuthResultBean> results = new ArrayList<>();
        CaAuthUi.startAuthActivity(host, URL, "张三", "110101199001011234", "13800000000", results::add);
        open();
        assertEquals(URL, web().getLastLoadedUrl());
        JSONObject user = call("getUserInfo", null).getJSONObject("data");
        assertEquals("张三", user.getString("name"));
        assertEquals("110101199001011234", user.getString("idNumber"));
        assertEquals("13800000000", user.getString("phone"));
        completeAuth("c-1", "s-1");
        assertTrue(page.isFinishing());

        CaAuthUi.startAuthActivity(host, URL + "?r=1", true, results::add);
        open();
        assertEquals(URL + "?r=1", web().getLastLoadedUrl());
        completeAuth("c-2", "s-2");
        assertEquals(2, results.size());
        assertEquals("c-1", results.get(0).getCode());
        assertEquals("s-1", results.get(0).getState());
        assertEquals("c-2", results.get(1).getCode());
    }

    @Test
    public void resultFormsReturnCodeAndStateAndBackCloses() throws Exception {
        CaAuthUi.startAuthActivity(host, URL, "李四", "1", "2");
        assertEquals(1, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        open();
        completeAuth("code-9", "st");
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("code-9", shadowOf(page).getResultIntent().getStringExtra("code"));
        assertEquals("st", shadowOf(page).getResultIntent().getStringExtra("state"));

        CaAuthUi.startAuthActivity(host, URL);
        open();
        call("back", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void pageInformationAndSettings() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        JSONObject info = call("deviceInfo", null).getJSONObject("data");
        assertEquals("android", info.getString("os"));
        assertEquals("0.3.1", info.getString("version"));
        assertEquals("v3", call("version", null).getJSONObject("data").getString("version"));
        assertEquals("[\"bank\",\"mobile\"]", call("getConfig", null).getJSONObject("data").getJSONArray("authType").toString());

        assertTrue(SpUtil.getInstance(page).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE));
        assertEquals(0, call("setEnvConfiguration", "{\"release\":\"0\"}").getInt("code"));
        assertFalse(SpUtil.getInstance(page).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE));
        assertEquals(0, call("setEnvConfiguration", "{\"release\":\"1\"}").getInt("code"));
        assertTrue(SpUtil.getInstance(page).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE));
    }

    @Test
    public void certificateStore() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        assertEquals(0, call("saveCert", "{\"signCert\":\"U0lHTg==\",\"encryptCert\":\"RU5D\",\"encryptKey\":\"S0VZ\","
                + "\"containerId\":\"c1\",\"userInfo\":\"{\\\"name\\\":\\\"张三\\\"}\"}").getInt("code"));
        assertEquals(0, call("saveCert", "{\"signCert\":\"U0lHTjI=\",\"encryptCert\":\"RU5DMg==\",\"encryptKey\":\"S0VZMg==\","
                + "\"containerId\":\"c2\"}").getInt("code"));

        JSONObject c1 = call("readCert", "{\"containerId\":\"c1\"}").getJSONObject("data");
        assertEquals("U0lHTg==", c1.getString("signCert"));
        assertEquals("张三", c1.getJSONObject("userInfo").getString("name"));
        JSONObject c2 = call("readCert", "{\"containerId\":\"c2\"}").getJSONObject("data");
        assertEquals("RU5DMg==", c2.getString("encryptCert"));
        assertEquals("", c2.getString("userInfo"));

        assertEquals(2, call("readAllCerts", null).getJSONObject("data").getJSONArray("certList").length());
        assertEquals(0, call("deleteCert", "{\"containerId\":\"c1\"}").getInt("code"));
        assertEquals("[c2]", CommonUtil.getContainerIds(page).toString());
        JSONObject left = call("readAllCerts", null).getJSONObject("data").getJSONArray("certList").getJSONObject(0);
        assertEquals("c2", left.getString("containerId"));
        assertEquals("", call("readCert", "{\"containerId\":\"c1\"}").getJSONObject("data").getString("signCert"));
    }

    @Test
    public void missingParameterIsRefused() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        JSONObject answer = call("saveCert", "{\"signCert\":\"A\",\"encryptCert\":\"B\",\"encryptKey\":\"C\"}");
        assertEquals(1, answer.getInt("code"));
        assertEquals("containerId为空", answer.getString("msg"));
        assertEquals("参数为空", call("generateP10", null).getString("msg"));
        assertEquals("无效请求", new JSONObject(((AuthWebActivity.JsInteration) web().getJavascriptInterface("androidJS"))
                .nativeMethod("{\"params\":{}}")).getString("msg"));
        assertTrue(CommonUtil.getContainerIds(page).isEmpty());
    }

    @Test
    public void faceAuthByUrlReturnsTheNestedPagesCode() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        AuthWebActivity first = open();
        call("faceAuth", "{\"urlString\":\"https://face.example/\"}");
        Intent nested = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals("https://face.example/", nested.getStringExtra("url"));
        page = Robolectric.buildActivity(AuthWebActivity.class, nested).setup().get();
        completeAuth("face-code", "");
        shadowOf(first).receiveResult(nested, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        page = first;
        String js = web().getLastEvaluatedJavascript();
        JSONObject answer = new JSONObject(js.substring(4, js.length() - 2));
        assertEquals(0, answer.getInt("code"));
        assertEquals("7", answer.getString("callbackId"));
        assertEquals("face-code", answer.getJSONObject("data").getString("authCode"));
    }

    @Test
    public void faceAuthByTokenAliPayAuthAndLocalMobileAuth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13900001111");
        CaAuthUi.startAuthActivity(host, URL);
        open();

        JSONObject face = callBack("faceAuth", "{\"faceIdToken\":\"tok_0123456789\",\"release\":\"0\"}");
        assertEquals(0, face.getInt("code"));
        assertEquals(16, face.getString("msg").length());
        assertNotEquals(0, callBack("faceAuth", "{\"faceIdToken\":\"bad token!\",\"release\":\"0\"}").getInt("code"));

        JSONObject mobile = callBack("localMobileAuth", null);
        assertEquals(0, mobile.getInt("code"));
        String token = new String(android.util.Base64.decode(mobile.getJSONObject("data").getString("token"), 0));
        assertEquals("13900001111", new JSONObject(token).getString("phone"));

        // no Alipay app: the SDK refuses a call right after start-up, later it opens its own web authorisation page
        JSONObject ali = callBack("aliPayAuth", "{\"state\":\"xyz\",\"release\":\"1\"}");
        assertEquals(-1, ali.getInt("code"));
        assertEquals("7", ali.getString("callbackId"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(null, call("aliPayAuth", "{\"state\":\"xyz\"}"));
        Intent sdkPage = shadowOf(page).getNextStartedActivity();
        assertEquals("com.alipay.sdk.app.H5OpenAuthActivity", sdkPage.getComponent().getClassName());
        assertTrue(Uri.decode(Uri.decode(sdkPage.getStringExtra("url"))).contains("app_id=YOUR_ALIPAY_APP_ID&state=xyz"));
    }

    @Test
    public void paymentsAnswerTheirFailureWithoutTheWalletApps() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        JSONObject wx = callBack("wxPay", "{\"partnerId\":\"p\",\"prepayId\":\"\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
        assertEquals(-1, wx.getInt("code"));
        assertEquals("prepayId不能为空", wx.getString("msg"));
        JSONObject wx2 = callBack("wxPay", "{\"partnerId\":\"p\",\"prepayId\":\"wx1\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
        assertEquals(-1, wx2.getInt("code"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        JSONObject ali = callBack("aliPay", "{\"orderString\":\"app_id=1&method=alipay.trade.app.pay&sign=x\"}");
        assertEquals(-1, ali.getInt("code"));

        final List<CallBackBean> host = new ArrayList<>();
        WxPayUtil.getInstance().wxPay(page, "p", "wx1", "n", "1", "", "s", host::add);
        assertEquals(-1, host.get(0).getCode());
        assertEquals("package不能为空", host.get(0).getMsg());
    }

    @Test
    public void containerIdList() {
        Context ctx = RuntimeEnvironment.getApplication();
        CommonUtil.saveContainerId(ctx, "a");
        CommonUtil.saveContainerId(ctx, "b");
        CommonUtil.saveContainerId(ctx, "a");
        CommonUtil.removeContainerId(ctx, "a");
        assertEquals(Arrays.asList("b"), CommonUtil.getContainerIds(ctx));
    }
}
