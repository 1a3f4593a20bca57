package com.valmeza.etas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.valmeza.etas.IfaaBaseInfo.IFAAAuthTypeEnum;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;
import com.valmeza.etas.biz.EtasAuthentication;
import com.valmeza.etas.biz.EtasAuthenticatorCallback;
import com.valmeza.etas.biz.EtasDeregister;
import com.valmeza.etas.biz.EtasRegister;
import com.valmeza.etas.biz.EtasStatus;
import com.valmeza.etas.callback.IfaaAuthenticationCallback;
import com.valmeza.etas.callback.IfaaDeregisterCallback;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.valmeza.etas.callback.IfaaRegisterCallback;
import com.valmeza.etas.callback.IfaaStatusCallback;
import com.valmeza.etas.callback.IfaaTemplateUpdaterCallback;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.utils.IfaaClientImpl;
import com.valmeza.etas.utils.IfaaSharedPreferences;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerCompat;
import com.valmeza.etas.testing.IfaaTestPhone;


import org.ifaa.server.IFAABizServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The fingerprint jobs of the IFAA client against the stand-in IFAA server, on the compat path
 * (no IFAA framework on the phone).
 */
@RunWith(RobolectricTestRunner.class)
public class IfaaFingerprintTest {
    private Application context;
    private IFAABizServer server;
    private ShadowFingerprintManager sensor;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Before each test: reset, then a fingerprint sensor and a running server. Each test also
        // uses its own user.
        IfaaTestPhone.reset(context);
        sensor = IfaaTestPhone.fingerprintSensor(context);
        server = IfaaTestPhone.startServer();
    }

    @After
    public void tearDown() {
        // Stopped after each test. setUp starts a new one.
        server.stop();
    }

    private IfaaBaseInfo info(String user) {
        IfaaBaseInfo info = new IfaaBaseInfo(context);
        info.setUserID(user);
        // The transaction id follows the user, so each user's jobs differ.
        info.setTransactionID("tx-" + user);
        info.setAuthType(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        return info;
    }

    private String token(String user) {
        // Null when no token is saved for the user.
        return new IfaaSharedPreferences(info(user)).getIfaaToken();
    }

    /** The host's round trip to the server (forms B and C). */
    private String post(String json) {
        // Every post uses the same process kind. Only the JSON and the server URL change.
        IfaaRequestBaseInfo request = new IfaaRequestBaseInfo(json, IfaaCommon.IFAAProcess.CHECK_REG_STATUS);
        request.setUrl(server.getUrl());
        final String[] reply = new String[1];
        new IfaaClientImpl().execute(request, new IfaaHttpCallback() {
            @Override
            public void onCompeleted(int status, String info, IfaaCommon.IFAAProcess ifaaProcess) {
                reply[0] = info;
            }
        });
        // Read straight after execute, so this relies on the callback running before execute
        // returns. Otherwise it is null.
        return reply[0];
    }

    /** Form B's status query; on the compat path it also syncs the device keys. */
    private EtasResult checkStatus(String user) {
        EtasStatus status = new EtasStatus(info(user));
        // Form B: the init message goes to the server and its reply is parsed back.
        EtasResult init = status.checkStatusInit();
        return status.parseResult(post(init.getMsg()));
    }

    /** Waits for the sensor, then touches it with an enrolled finger. */
    private void touch() throws InterruptedException {
        // A touch before the sensor listens would be lost, so wait for the waiting-for-input
        // status first.
        events.await("status:STATUS_WAITING_FOR_INPUT");
        sensor.authenticationSucceeds();
    }

    @Test
    public void capabilityQueries() {
        ETASManager.IFAAInit(context);
        assertTrue(ETASManager.isSupportIFAA(context, IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT));
        assertTrue(ETASManager.getSupportBIOTypes(context).contains(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT));
        assertTrue(ETASManager.hasEnrolled(context));
        assertEquals(IFAAManagerCompat.COMPAT_AAID, ETASManager.getIfaaAAID(context));
        // The version string is fixed, so any change to it fails this test.
        assertEquals("[3.0.4.release] [release]", ETASManager.getVersion());
        // With no enrolled fingerprints, the device reports nothing enrolled.
        sensor.setDefaultFingerprints(0);
        assertFalse(ETASManager.hasEnrolled(context));
    }

    @Test
    public void formA_registerAuthenticateDeregister() throws Exception {
        // A user with no saved token starts unregistered.
        assertEquals(IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, checkStatus("alice").getCode());
        ETASManager manager = new ETASManager(info("alice"), server.getUrl());
        manager.ifaaRegister(events);
        touch();
        // An ok line is "ok:<token> <json>". Example: "ok:ab12 {...}" gives "ab12".
        String token = events.await("ok:").split(" ")[0].substring(3);
        // Registration stores the token the server returned.
        assertEquals(token, token("alice"));

        manager.ifaaVerify(events);
        touch();
        // Code 0 in the response marks a successful verify.
        assertTrue(events.await("ok:").contains("\"code\":0"));

        manager.ifaaDeregister(events);
        // Deregistration answers with the removed token and clears the saved one.
        assertTrue(events.await("ok:").contains(token));
        assertNull(token("alice"));
        manager.ifaaVerify(events);
        // With the token gone, verify fails at once as not registered.
        assertEquals("error:STATUS_NOT_REGISTERED", events.await("error:").split(" ")[0]);
    }

    @Test
    public void formB_registerAuthenticateDeregister() throws Exception {
        // Status comes first because on this path it syncs the device keys before registering.
        checkStatus("bob");
        EtasRegister register = new EtasRegister(info("bob"));
        EtasResult init = register.regInit();
        assertEquals(IFAAErrorCodeEnum.SUCCESS, init.getCode());
        register.register(post(init.getMsg()), events);
        touch();
        // The register result carries the JSON for the server. Posting it gives the input for the
        // finish step.
        EtasResult finish = register.regFinish(post(events.awaitResult(IFAAErrorCodeEnum.SUCCESS)));
        assertEquals(IFAAErrorCodeEnum.SUCCESS, finish.getCode());
        String token = token("bob");
        assertNotNull(token);

        EtasAuthentication auth = new EtasAuthentication(info("bob"));
        auth.auth(post(auth.authInit().getMsg()), events);
        touch();
        assertEquals(IFAAErrorCodeEnum.SUCCESS,
                auth.authFinish(post(events.awaitResult(IFAAErrorCodeEnum.SUCCESS))).getCode());

        EtasDeregister dereg = new EtasDeregister(info("bob"));
        dereg.dereg(post(dereg.deregInit().getMsg()), events);
        // Deregistration's result message is the token it removed.
        assertEquals(token, events.awaitResult(IFAAErrorCodeEnum.SUCCESS));
        assertNull(token("bob"));
    }

    @Test
    public void formC_simpleRegisterThenAuthenticate() throws Exception {
        ETASManager manager = new ETASManager(info("carol"), server.getUrl());
        // The same three calls register on the first pass and authenticate on the second. The
        // response names the finish action.
        for (String finishAction : new String[]{"response/register", "response/auth"}) {
            EtasResult init = manager.sAuthInit(context, IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "reason", "fallback");
            assertEquals(IFAAErrorCodeEnum.SUCCESS, init.getCode());
            manager.sAuth(post(init.getMsg()), events);
            touch();
            String response = events.awaitResult(IFAAErrorCodeEnum.SUCCESS);
            assertTrue(response.contains(finishAction));
            EtasResult finish = manager.sAuthFinish(post(response));
            assertEquals(IFAAErrorCodeEnum.SUCCESS, finish.getCode());
        }
    }

    @Test
    public void formC_withoutDeviceId_returnsTheTeeError() {
        // An app with no signatures has no device id, so init fails with the TEE error before any
        // post.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[0];
        EtasResult init = new ETASManager(info("cid"), server.getUrl())
                .sAuthInit(context, IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "reason", "fallback");
        assertEquals(IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR, init.getCode());
    }

    @Test
    public void statusBeforeAndAfterRegistration_syncsDeviceKeys() throws Exception {
        ETASManager manager = new ETASManager(info("dave"), server.getUrl());
        assertEquals(IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, checkStatus("dave").getCode());
        manager.ifaaCheckStatus(events);
        assertEquals("error:STATUS_NOT_REGISTERED", events.await("error:").split(" ")[0]);

        manager.ifaaRegister(events);
        touch();
        String token = events.await("ok:").split(" ")[0].substring(3);
        // Once registered, the status message is the saved token.
        assertEquals(token, checkStatus("dave").getMsg());
        manager.ifaaCheckStatus(events);
        assertTrue(events.await("ok:").contains(token));
    }

    @Test
    public void newFingerEnrolled_templateUpdateLetsItAuthenticate() throws Exception {
        checkStatus("erin");
        ETASManager manager = new ETASManager(info("erin"), server.getUrl());
        manager.ifaaRegister(events);
        touch();
        events.await("ok:");

        // Two enrolled fingers change the template, so verify reports a mismatch instead of ok.
        sensor.setDefaultFingerprints(2);
        manager.ifaaVerify(events);
        touch();
        // Drops "mismatch:" (9 characters), leaving the IFAA message the update takes.
        String mismatch = events.await("mismatch:").substring(9);
        manager.ifaaTemplateUpdate(events, mismatch);
        events.await("ok:");
        manager.ifaaVerify(events);
        touch();
        assertTrue(events.await("ok:").contains("\"code\":0"));
    }

    @Test
    public void fingerThatDoesNotMatch_isReportedAndScanGoesOn() throws Exception {
        checkStatus("fay");
        ETASManager manager = new ETASManager(info("fay"), server.getUrl());
        manager.ifaaRegister(events);
        events.await("status:STATUS_WAITING_FOR_INPUT");
        // A failed touch gives only a no-match status. The scan goes on, and await skips status
        // lines.
        sensor.authenticationFails();
        events.await("status:STATUS_NO_MATCH");
        sensor.authenticationSucceeds();
        // Longer than "ok:", so a token was returned.
        assertTrue(events.await("ok:").length() > 3);
    }

    @Test
    public void cancel_endsRegistrationAsCanceled() throws Exception {
        checkStatus("gus");
        new ETASManager(info("gus"), server.getUrl()).ifaaRegister(events);
        events.await("status:STATUS_WAITING_FOR_INPUT");
        // Cancel is keyed by context and type, not by manager. No token is saved.
        ETASManager.ifaaCancel(context, IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        assertEquals("error:STATUS_RESULT_CANCELED", events.await("error:").split(" ")[0]);
        assertNull(token("gus"));
    }

    @Test
    public void unknownToken_clearsItAndReportsNotRegistered() throws Exception {
        IfaaBaseInfo info = info("hal");
        // The server does not know this token, so verify clears it and reports not registered.
        new IfaaSharedPreferences(info).saveIfaaToken("feedbeef");
        new ETASManager(info, server.getUrl()).ifaaVerify(events);
        assertEquals("error:STATUS_NOT_REGISTERED", events.await("error:").split(" ")[0]);
        assertNull(token("hal"));
    }

    /** Records every callback of every form as a line, in order. */
    private static class Events implements IfaaRegisterCallback, IfaaAuthenticationCallback, IfaaDeregisterCallback,
            IfaaStatusCallback, IfaaTemplateUpdaterCallback, EtasAuthenticatorCallback {
        /**
         * Callbacks arrive on other threads, and the blocking queue hands them over in order.
         */
        private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

        /** The next line with this prefix; a terminal line of another kind fails the wait. */
        String await(String prefix) throws InterruptedException {
            while (true) {
                // Twenty seconds per line. A timeout fails with "no <prefix>".
                String line = lines.poll(20, TimeUnit.SECONDS);
                assertNotNull("no " + prefix, line);
                if (line.startsWith(prefix)) {
                    return line;
                }
                // Only status lines may be skipped. An ok, error, mismatch or result line of the
                // wrong kind fails the wait.
                assertTrue("got " + line + " waiting for " + prefix, line.startsWith("status:"));
            }
        }

        String awaitResult(IFAAErrorCodeEnum code) throws InterruptedException {
            String line = await("result:");
            assertTrue(line, line.startsWith("result:" + code + " "));
            // Strips "result:<code> ". Example: "result:SUCCESS {...}" returns "{...}".
            return line.substring(("result:" + code + " ").length());
        }

        @Override
        public void onOK(IfaaServerResponse response) {
            // The token comes first and then a space, so tests split it off at the first space.
            lines.add("ok:" + response.getIfaa().getToken() + " " + response.toJson());
        }

        @Override
        public void onError(IFAAErrorCodeEnum errorCode, String errorMsg) {
            lines.add("error:" + errorCode + " " + errorMsg);
        }

        @Override
        public void onStatus(IfaaCommon.AuthStatusCode statusCode) {
            lines.add("status:" + statusCode);
        }

        @Override
        public void onTemplateMismatch(String ifaaMessage) {
            lines.add("mismatch:" + ifaaMessage);
        }

        @Override
        public void onResult(EtasResult etasResult) {
            // Same shape as onOK. awaitResult depends on the code followed by one space.
            lines.add("result:" + etasResult.getCode() + " " + etasResult.getMsg());
        }
    }
}
