package com.alderel.auth.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.alderel.auth.h5.ui.AuthWebActivity;
import com.alderel.auth.h5.util.CaAuthUi;
import com.alderel.scsk.H5TestCa;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Plays the host app: starts the authentication page through CaAuthUi and calls the bridge as the page would,
 * printing each answer. Run: mvn -B -q test -Dtest=AuthWebExample
 */
@RunWith(RobolectricTestRunner.class)
public class AuthWebExample {
    /**
     * The page's androidJS object, called directly on the test thread.
     */
    AuthWebActivity.JsInteration bridge;

    String page(String action, JSONObject params) throws Exception {
        String request = new JSONObject().put("action", action).put("params", params).toString();
        // Async actions answer "" here. Their results go to the page's callback instead.
        String answer = bridge.nativeMethod(request);
        System.out.println("page -> " + request + "\nnative <- " + answer + "\n");
        return answer;
    }

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // This callback form also supplies the details getUserInfo answers.
        CaAuthUi.startAuthActivity(host, "https://ca.example/h5/#/", "张三", "110101199001011234", "13800000000",
                result -> System.out.println("host callback: code=" + result.getCode() + " state=" + result.getState()));
        AuthWebActivity web = Robolectric.buildActivity(AuthWebActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        bridge = (AuthWebActivity.JsInteration) shadowOf((WebView) web.findViewById(R.id.webView)).getJavascriptInterface("androidJS");

        // The containerId from generateP10 ties the later saveCert, sign and decrypt calls
        // together.
        JSONObject p10 = new JSONObject(page("generateP10", new JSONObject().put("pin", "123456")
                .put("commonName", "张三").put("algorithmType", "0"))).getJSONObject("data");
        String containerId = p10.getString("containerId");
        // the page sends the P10 to its CA, which answers with the certificates
        String[] certs = new H5TestCa().answer(p10.getString("P10"));
        page("saveCert", new JSONObject().put("signCert", certs[0]).put("encryptCert", certs[1])
                .put("encryptKey", certs[2]).put("containerId", containerId).put("userInfo", "{\"name\":\"张三\"}"));
        // sign takes its content as Base64 of the UTF-8 bytes, without line breaks.
        String content = Base64.encodeToString("同意签署".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String signature = new JSONObject(page("sign", new JSONObject().put("content", content).put("pin", "123456")
                .put("containerId", containerId).put("algorithmType", "0").put("msgWrapper", "1")))
                .getJSONObject("data").getString("signature");
        page("verifySignature", new JSONObject().put("content", content).put("signature", signature)
                .put("signCert", certs[0]).put("algorithmId", "1"));
        page("getUserInfo", new JSONObject());
        page("authCompletion", new JSONObject().put("code", "auth-0001").put("state", "done"));
        // Lets the delayed completion run so the host callback prints before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
