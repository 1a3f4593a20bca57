package com.alderel.auth.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alderel.auth.h5.ui.AuthWebActivity;
import com.alderel.auth.h5.util.AuthResultBean;
import com.alderel.auth.h5.util.CaAuthUi;
import com.alderel.scsk.H5TestCa;
import com.alderel.scsk.ScskResultException;
import com.alderel.util.CommonUtil;
import com.alderel.util.CommonValue;
import com.alderel.util.SafeEngineUtil;
import com.alderel.util.SpUtil;
import com.alderel.wxpay.CallBackBean;
import com.alderel.wxpay.WxPayUtil;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Drives AuthWebActivity the way a host app and its page do: CaAuthUi starts it, the page calls androidJS.nativeMethod. */
@RunWith(RobolectricTestRunner.class)
public class AuthWebBridgeTest {
    /**
     * The tests add "?r=1" after the "#/" route and expect the page to load that exact string.
     */
    static final String URL = "https://ca.example/h5/#/";
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    AuthWebActivity page;
    /**
     * One CA serves every test in the class. A fresh H5TestCa counts as a different CA, which
     * engineCallsAndContainerIdList relies on.
     */
    static H5TestCa ca;

    @BeforeClass
    public static void startCa() throws Exception {
        ca = new H5TestCa();
    }

    /** Opens the page from the intent the host's CaAuthUi call started. */
    AuthWebActivity open() {
        // Each started intent can be taken only once, so every CaAuthUi start needs exactly one
        // open().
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
        // This calls the bridge on the test thread. A synchronous action returns its JSON. An
        // async one returns "" and answers later through evaluateJavascript.
        String answer = ((AuthWebActivity.JsInteration) web().getJavascriptInterface("androidJS")).nativeMethod(req);
        // An empty answer becomes null, which completeAuth and the async helpers expect.
        return answer.isEmpty() ? null : new JSONObject(answer);
    }

    /** Calls an async action and waits for the page's callback("<json>"). */
    JSONObject callBack(String action, String params) throws Exception {
        ((WebView) page.findViewById(R.id.webView)).evaluateJavascript("", null);
        // The blank evaluateJavascript before this call clears the last script, so the loop waits
        // for this call's answer rather than an earlier one.
        call(action, params);
        String js = "";
        // Gives up after 500 rounds of about 20 ms each, roughly 10 s. answer() then fails on the
        // empty script.
        for (int i = 0; i < 500 && js.isEmpty(); i++) {
            // Runs whatever the bridge posted to the main thread, including the callback script.
            shadowOf(Looper.getMainLooper()).idle();
            js = web().getLastEvaluatedJavascript();
            if (js.isEmpty()) Thread.sleep(20);
        }
        return answer(js);
    }

    /** The page's callback("<json>") as its JavaScript reads it. */
    static JSONObject answer(String js) throws Exception {
        // The page receives cb("<escaped json>"), so the answer must keep exactly that shape.
        assertTrue(js, js.startsWith("cb(\"") && js.endsWith("\")"));
        // substring(3, length - 1) keeps the quoted literal. For cb("{\"code\":0}") that is
        // "{\"code\":0}" with its quotes, which nextValue unescapes to {"code":0}.
        return new JSONObject((String) new JSONTokener(js.substring(3, js.length() - 1)).nextValue());
    }

    /**
     * authCompletion gives no synchronous answer, so call() must return null.
     */
    void completeAuth(String code, String state) throws Exception {
        assertEquals(null, call("authCompletion", "{\"code\":\"" + code + "\",\"state\":\"" + state + "\"}"));
        // Moves the main looper clock on 600 ms so work the page posted with a delay runs before
        // finishing and results are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void callbackFormsLoadTheUrlAndDeliverAuthCompletion() throws Exception {
        final List<AuthResultBean> results = new ArrayList<>();
        // This callback form passes user details, which the page reads back through getUserInfo.
        CaAuthUi.startAuthActivity(host, URL, "张三", "110101199001011234", "13800000000", results::add);
        open();
        assertEquals(URL, web().getLastLoadedUrl());
        JSONObject user = call("getUserInfo", null).getJSONObject("data");
        assertEquals("张三", user.getString("name"));
        assertEquals("110101199001011234", user.getString("idNumber"));
        assertEquals("13800000000", user.getString("phone"));
        completeAuth("c-1", "s-1");
        assertTrue(page.isFinishing());

        // The second callback form carries no user details. Both results land in the same list in
        // completion order.
        CaAuthUi.startAuthActivity(host, URL + "?r=1", true, results::add);
        open();
        assertEquals(URL + "?r=1", web().getLastLoadedUrl());
        completeAuth("c-2", "s-2");
        // Each completion reaches the host callback exactly once.
        assertEquals(2, results.size());
        assertEquals("c-1", results.get(0).getCode());
        assertEquals("s-1", results.get(0).getState());
        assertEquals("c-2", results.get(1).getCode());
    }

    @Test
    public void resultFormsReturnCodeAndStateAndBackCloses() throws Exception {
        // Without a callback the page is started for a result with request code 1.
        CaAuthUi.startAuthActivity(host, URL, "李四", "1", "2");
        assertEquals(1, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        open();
        completeAuth("code-9", "st");
        // The code and state come back as "code" and "state" extras with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("code-9", shadowOf(page).getResultIntent().getStringExtra("code"));
        assertEquals("st", shadowOf(page).getResultIntent().getStringExtra("state"));

        CaAuthUi.startAuthActivity(host, URL);
        open();
        // back closes the page with RESULT_CANCELED and no extras.
        call("back", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void startCookiesAllSet_linksToOtherSitesOpenOutsideThePage() {
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("a", "1");
        cookies.put("b", "2");
        // Every "map" entry becomes a cookie for the start URL before it loads.
        page = Robolectric.buildActivity(AuthWebActivity.class,
                new Intent(host, AuthWebActivity.class).putExtra("url", URL).putExtra("map", cookies)).setup().get();
        String set = CookieManager.getInstance().getCookie(URL);
        assertTrue(set, set.contains("a=1") && set.contains("b=2"));

        WebView view = page.findViewById(R.id.webView);
        WebViewClient client = web().getWebViewClient();
        // Both kinds of link are taken over. A same-site link loads in this WebView, and another
        // site goes to a started activity with its URI as data.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://ca.example/h5/#/next"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/"));
        assertEquals("https://ca.example/h5/#/next", web().getLastLoadedUrl());
        assertEquals(Uri.parse("https://other.example/"), shadowOf(page).getNextStartedActivity().getData());
    }

    @Test
    public void pageInformationAndSettings() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        JSONObject info = call("deviceInfo", null).getJSONObject("data");
        assertEquals("android", info.getString("os"));
        // This page reports "0.3.1". AppWebActivity reports "1.0".
        assertEquals("0.3.1", info.getString("version"));
        assertEquals("v3", call("version", null).getJSONObject("data").getString("version"));
        assertEquals("[\"bank\",\"mobile\"]", call("getConfig", null).getJSONObject("data").getJSONArray("authType").toString());

        // The release flag reads true until set. "0" clears it and "1" sets it again.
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
        // userInfo travels as a JSON string. readCert returns it as an object, or "" when none was
        // saved (c2).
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
        // deleteCert also drops the id from the list CommonUtil keeps.
        assertEquals("[c2]", CommonUtil.getContainerIds(page).toString());
        JSONObject left = call("readAllCerts", null).getJSONObject("data").getJSONArray("certList").getJSONObject(0);
        assertEquals("c2", left.getString("containerId"));
        // Reading a deleted container still answers data, with an empty signCert.
        assertEquals("", call("readCert", "{\"containerId\":\"c1\"}").getJSONObject("data").getString("signCert"));
    }

    @Test
    public void missingParameterIsRefused() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        // A saveCert call without containerId answers code 1 and stores nothing, as the check
        // after it shows.
        JSONObject answer = call("saveCert", "{\"signCert\":\"A\",\"encryptCert\":\"B\",\"encryptKey\":\"C\"}");
        assertEquals(1, answer.getInt("code"));
        assertEquals("containerId为空", answer.getString("msg"));
        assertEquals("参数为空", call("generateP10", null).getString("msg"));
        // A request with no action is refused.
        assertEquals("无效请求", new JSONObject(((AuthWebActivity.JsInteration) web().getJavascriptInterface("androidJS"))
                .nativeMethod("{\"params\":{}}")).getString("msg"));
        assertTrue(CommonUtil.getContainerIds(page).isEmpty());
    }

    @Test
    public void faceAuthByUrlReturnsTheNestedPagesCode() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        AuthWebActivity first = open();
        // With urlString, faceAuth opens a nested page for a result instead of answering.
        call("faceAuth", "{\"urlString\":\"https://face.example/\"}");
        Intent nested = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals("https://face.example/", nested.getStringExtra("url"));
        page = Robolectric.buildActivity(AuthWebActivity.class, nested).setup().get();
        completeAuth("face-code", "");
        // Robolectric does not pass results between activities, so the nested page's result is
        // handed to the first page here.
        shadowOf(first).receiveResult(nested, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        // Points web() back at the first page's WebView.
        page = first;
        String js = web().getLastEvaluatedJavascript();
        // The nested page's code reaches the first page's callback with the original callbackId
        // "7".
        JSONObject answer = answer(js);
        assertEquals(0, answer.getInt("code"));
        assertEquals("7", answer.getString("callbackId"));
        assertEquals("face-code", answer.getJSONObject("data").getString("authCode"));
    }

    @Test
    public void faceAuthByTokenAliPayAuthAndLocalMobileAuth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // localMobileAuth reads the line number, so it needs the phone-state permission and a
        // number set.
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
        // The token is Base64 of a JSON object that holds the phone number.
        String token = new String(android.util.Base64.decode(mobile.getJSONObject("data").getString("token"), 0));
        assertEquals("13900001111", new JSONObject(token).getString("phone"));

        // no Alipay app: the SDK refuses a call right after start-up, later it opens its own web authorisation page
        JSONObject ali = callBack("aliPayAuth", "{\"state\":\"xyz\",\"release\":\"1\"}");
        assertEquals(-1, ali.getInt("code"));
        assertEquals("7", ali.getString("callbackId"));
        // Moves the clock 5 s past the start-up window described above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // This time the call answers nothing at once. It starts the SDK's page instead.
        assertEquals(null, call("aliPayAuth", "{\"state\":\"xyz\"}"));
        Intent sdkPage = shadowOf(page).getNextStartedActivity();
        assertEquals("com.alipay.sdk.app.H5OpenAuthActivity", sdkPage.getComponent().getClassName());
        // The url extra is encoded twice, hence the two decodes before the state can be matched.
        assertTrue(Uri.decode(Uri.decode(sdkPage.getStringExtra("url"))).contains("app_id=YOUR_ALIPAY_APP_ID&state=xyz"));
        // Alipay's return to the app's scheme reaches the SDK's result activity
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("alderelcaauth://platformapi/result?x=1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals("com.alipay.sdk.app.AlipayResultActivity",
                page.getPackageManager().queryIntentActivities(back, 0).get(0).activityInfo.name);
    }

    @Test
    public void paymentsAnswerTheirFailureWithoutTheWalletApps() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        // An empty prepayId is refused before any wallet app is tried.
        JSONObject wx = callBack("wxPay", "{\"partnerId\":\"p\",\"prepayId\":\"\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
        assertEquals(-1, wx.getInt("code"));
        assertEquals("prepayId不能为空", wx.getString("msg"));
        // Complete parameters still fail with -1 when no wallet app is installed.
        JSONObject wx2 = callBack("wxPay", "{\"partnerId\":\"p\",\"prepayId\":\"wx1\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
        assertEquals(-1, wx2.getInt("code"));

        // The same 5 s wait as in the authorisation test, so aliPay is not refused for coming too
        // soon after start-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        JSONObject ali = callBack("aliPay", "{\"orderString\":\"app_id=1&method=alipay.trade.app.pay&sign=x\"}");
        assertEquals(-1, ali.getInt("code"));

        // This local list hides the host field. WxPayUtil is called directly, as a host would.
        final List<CallBackBean> host = new ArrayList<>();
        // The sixth argument is the package, left empty here to be refused.
        WxPayUtil.getInstance().wxPay(page, "p", "wx1", "n", "1", "", "s", host::add);
        assertEquals(-1, host.get(0).getCode());
        assertEquals("package不能为空", host.get(0).getMsg());
    }

    /** generateP10 on the page, the CA's answer saved with saveCert: {containerId, signCert, encryptCert}. */
    String[] enrol(String pin, String algorithmType) throws Exception {
        // generateP10 makes a new container and answers its id with the request. The CA's answer
        // is {signCert, encryptCert, encryptKey}.
        JSONObject p10 = call("generateP10", "{\"pin\":\"" + pin + "\",\"commonName\":\"张三\",\"algorithmType\":\"" + algorithmType + "\"}");
        assertEquals(p10.toString(), 0, p10.getInt("code"));
        String id = p10.getJSONObject("data").getString("containerId");
        String[] certs = ca.answer(p10.getJSONObject("data").getString("P10"));
        assertEquals(0, call("saveCert", new JSONObject().put("signCert", certs[0]).put("encryptCert", certs[1])
                .put("encryptKey", certs[2]).put("containerId", id).toString()).getInt("code"));
        return new String[]{id, certs[0], certs[1]};
    }

    static String b64(String text) {
        // NO_WRAP keeps line breaks out of the JSON value.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    JSONObject sign(String id, String pin, String alg, String content) throws Exception {
        return call("sign", new JSONObject().put("content", b64(content)).put("pin", pin).put("containerId", id)
                .put("algorithmType", alg).put("msgWrapper", "1").toString());
    }

    JSONObject verify(String cert, String content, String signature) throws Exception {
        return call("verifySignature", new JSONObject().put("content", b64(content)).put("signature", signature)
                .put("signCert", cert).put("algorithmId", "4").toString());
    }

    @Test
    public void keysAndPins() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        // Each enrolment gets its own container id, and its PIN works only for that container.
        String sm2 = enrol("111111", "0")[0];
        String rsa = enrol("222222", "1")[0];
        assertNotEquals(sm2, rsa);
        assertEquals(0, call("verifyPin", "{\"pin\":\"222222\",\"containerId\":\"" + rsa + "\"}").getInt("code"));
        assertEquals(0, call("changePin", "{\"oldPin\":\"111111\",\"newPin\":\"333333\",\"containerId\":\"" + sm2 + "\"}").getInt("code"));
        assertEquals(0, call("verifyPin", "{\"pin\":\"333333\",\"containerId\":\"" + sm2 + "\"}").getInt("code"));
        // After changePin the old PIN no longer verifies.
        assertNotEquals(0, call("verifyPin", "{\"pin\":\"111111\",\"containerId\":\"" + sm2 + "\"}").getInt("code"));
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        String id = enrol("111111", "0")[0];
        assertNotEquals(0, call("verifyPin", "{\"pin\":\"999999\",\"containerId\":\"" + id + "\"}").getInt("code"));
        assertNotEquals(0, call("changePin", "{\"oldPin\":\"999999\",\"newPin\":\"1\",\"containerId\":\"" + id + "\"}").getInt("code"));
        assertEquals("密码错误", sign(id, "999999", "0", "x").getString("msg"));
        assertNotEquals(0, call("decodeEnveloper", "{\"cipher\":\"AAAA\",\"pin\":\"999999\",\"containerId\":\"" + id + "\"}").getInt("code"));
        // The wrong PINs above do not lock the container: the right PIN still verifies.
        assertEquals(0, call("verifyPin", "{\"pin\":\"111111\",\"containerId\":\"" + id + "\"}").getInt("code"));
    }

    @Test
    public void unknownContainerIdIsRefused() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        assertEquals("无对应私钥", sign("nope", "111111", "0", "x").getString("msg"));
        // An unknown container answers different messages for signing and for opening an envelope.
        assertEquals("无对应密钥", call("decodeEnveloper", "{\"cipher\":\"AAAA\",\"pin\":\"1\",\"containerId\":\"nope\"}").getString("msg"));
        assertNotEquals(0, call("verifyPin", "{\"pin\":\"1\",\"containerId\":\"nope\"}").getInt("code"));
    }

    @Test
    public void signingAndEnvelopes() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        String[] sm2 = enrol("111111", "0");
        String[] rsa = enrol("222222", "1");
        String sm2Sig = sign(sm2[0], "111111", "0", "合同正文").getJSONObject("data").getString("signature");
        assertEquals(0, verify(sm2[1], "合同正文", sm2Sig).getInt("code"));
        // Changing the content by one character makes verification fail.
        assertNotEquals(0, verify(sm2[1], "合同正文!", sm2Sig).getInt("code"));
        String rsaSig = sign(rsa[0], "222222", "1", "合同正文").getJSONObject("data").getString("signature");
        assertEquals(0, verify(rsa[1], "合同正文", rsaSig).getInt("code"));
        // A signature fails against a certificate of a different key.
        assertNotEquals(0, verify(sm2[1], "合同正文", rsaSig).getInt("code"));

        // Sealing needs only the encryption certificate. Opening needs the container and its PIN.
        String cipher = call("encodeEnveloper", new JSONObject().put("plain", "秘密 123").put("encryptCert", sm2[2]).toString())
                .getJSONObject("data").getString("cipher");
        JSONObject plain = call("decodeEnveloper", new JSONObject().put("cipher", cipher).put("containerId", sm2[0]).put("pin", "111111").toString());
        assertEquals("秘密 123", plain.getJSONObject("data").getString("plain"));
    }

    @Test
    public void certificateFields() throws Exception {
        CaAuthUi.startAuthActivity(host, URL);
        open();
        String cert = enrol("111111", "0")[1];
        // Pairs of itemNo and expected value, read two at a time.
        String[] expected = {"1", "V3", "4", "CN", "5", "Test CA", "8", "H5 Test CA", "13", "CN", "17", "张三"};
        for (int i = 0; i < expected.length; i += 2) {
            JSONObject item = call("certItem", new JSONObject().put("itemNo", expected[i]).put("cert", cert).toString());
            assertEquals(expected[i], expected[i + 1], item.getJSONObject("data").getString("item"));
        }
        // Only the form of item 12 is checked: 14 digits.
        assertTrue(call("certItem", new JSONObject().put("itemNo", "12").put("cert", cert).toString())
                .getJSONObject("data").getString("item").matches("\\d{14}"));
        JSONObject ext = call("certExtension", new JSONObject().put("oid", "2.5.29.19").put("cert", cert).toString());
        assertEquals("MAA=", ext.getJSONObject("data").getString("extension"));
        // An OID absent from the certificate gives a non-zero code.
        assertNotEquals(0, call("certExtension", new JSONObject().put("oid", "1.2.3.4").put("cert", cert).toString()).getInt("code"));
    }

    @Test
    public void engineCallsAndContainerIdList() throws Exception {
        // The second argument selects the digest: "1" and "" give different results for the same
        // input.
        assertEquals("Zsfw9GLu7dnR8tRr3BDk4kFnxIdc8veiKX2gK49LqOA=", SafeEngineUtil.getSHADigest("abc", "1"));
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", SafeEngineUtil.getSHADigest("abc", ""));
        CaAuthUi.startAuthActivity(host, URL);
        open();
        String[] enrolled = enrol("111111", "0");
        String cert = enrolled[1];
        // The issuing CA's certificate verifies with 0. A certificate from another CA throws
        // instead of returning a code.
        assertEquals(0, SafeEngineUtil.verifyCert(cert, ca.caCert(), "0"));
        try {
            SafeEngineUtil.verifyCert(cert, new H5TestCa().caCert(), "0");
            fail("a certificate of another CA passed");
        } catch (ScskResultException expected) {
        }

        Context ctx = RuntimeEnvironment.getApplication();
        CommonUtil.saveContainerId(ctx, "a");
        CommonUtil.saveContainerId(ctx, "b");
        CommonUtil.removeContainerId(ctx, "a");
        // The list keeps insertion order. The enrolled id stays first and removing "a" leaves "b".
        assertEquals(Arrays.asList(enrolled[0], "b"), CommonUtil.getContainerIds(ctx));
    }
}
