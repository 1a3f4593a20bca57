package com.valmeza.etas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaBaseInfo.IFAAAuthTypeEnum;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;
import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.R;
import com.valmeza.etas.biz.EtasAuthentication;
import com.valmeza.etas.biz.EtasAuthenticatorCallback;
import com.valmeza.etas.biz.EtasDeregister;
import com.valmeza.etas.biz.EtasRegister;
import com.valmeza.etas.biz.EtasStatus;
import com.valmeza.etas.callback.IfaaDeregisterCallback;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.testing.ShadowDeviceDebug;
import com.valmeza.etas.utils.IfaaClientImpl;
import com.valmeza.etas.utils.IfaaSharedPreferences;
import com.valmeza.etas.views.GestureLockViewGroup;
import com.valmeza.etas.views.PasswordEditText;
import com.zenletra.sdk.authenticatorservice.pin.manager.GestureViewManager;
import com.zenletra.sdk.authenticatorservice.pin.manager.PinViewManager;
import com.valmeza.etas.testing.IfaaTestPhone;


import org.ifaa.android.manager.face.IFAAFaceManager;
import org.ifaa.server.IFAABizServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The IFAA client's own screens, each job from the client's start (form B against the stand-in
 * IFAA server) through the real screen, with the user's input made for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceDebug.class)
public class IfaaScreensTest {
    /**
     * The application that every screen, preference file and started intent below is read from.
     */
    private Application context;
    private IFAABizServer server;
    private final Events events = new Events();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears each manager's static sinstance so no state from an earlier test carries into
        // this one.
        for (Class<?> c : new Class<?>[]{PinViewManager.class, GestureViewManager.class}) {
            ReflectionHelpers.setStaticField(c, "sinstance", null);
        }
        context = RuntimeEnvironment.getApplication();
        // The order matters: the phone is reset before the server starts, and startServer then
        // sets the transport modulus from the new server.
        IfaaTestPhone.reset(context);
        server = IfaaTestPhone.startServer();
    }

    @After
    public void tearDown() {
        // Restores static state the tests change: the PIN test lowers the try count to 2, and
        // faceUser enrols a face.
        server.stop();
        ETASManager.setAuthNumber(3);
        IFAAFaceManager.getInstance().enrollFace(null);
    }

    private IfaaBaseInfo info(String user, IFAAAuthTypeEnum type) {
        IfaaBaseInfo info = new IfaaBaseInfo(context);
        info.setUserID(user);
        // For example, user "pia" gets transaction "tx-pia".
        info.setTransactionID("tx-" + user);
        info.setAuthType(type);
        return info;
    }

    /** The host's round trip to the server; its main thread runs meanwhile. */
    private String post(String json) {
        // Runs main-thread work that is already due before the request goes out.
        pump();
        IfaaRequestBaseInfo request = new IfaaRequestBaseInfo(json, IfaaCommon.IFAAProcess.CHECK_REG_STATUS);
        request.setUrl(server.getUrl());
        final String[] reply = new String[1];
        // reply[0] is read as soon as execute returns, so the result is null unless the callback
        // has run by then.
        new IfaaClientImpl().execute(request, new IfaaHttpCallback() {
            @Override
            public void onCompeleted(int status, String info, IfaaCommon.IFAAProcess ifaaProcess) {
                reply[0] = info;
            }
        });
        return reply[0];
    }

    /** Registers the user with the server through the given screen-driving step. */
    private String register(IfaaBaseInfo info, UserStep step) throws Exception {
        EtasStatus status = new EtasStatus(info);
        // The status check comes before regInit, and each server reply feeds the next client step.
        status.parseResult(post(status.checkStatusInit().getMsg()));
        EtasRegister register = new EtasRegister(info);
        register.register(post(register.regInit().getMsg()), events);
        step.run();
        // The message of the SUCCESS result is the body posted for regFinish.
        EtasResult finish = register.regFinish(post(events.awaitResult(IFAAErrorCodeEnum.SUCCESS)));
        assertEquals(IFAAErrorCodeEnum.SUCCESS, finish.getCode());
        // The token is stored only once regFinish succeeds.
        String token = new IfaaSharedPreferences(info).getIfaaToken();
        assertNotNull(token);
        return token;
    }

    /** Starts an authentication; the screen it opens is driven by the caller. */
    private EtasAuthentication authenticate(IfaaBaseInfo info) {
        EtasAuthentication auth = new EtasAuthentication(info);
        auth.auth(post(auth.authInit().getMsg()), events);
        return auth;
    }

    // ---- the device side: the activity stack, the keypad, the touch screen ----

    /** Runs the main thread for a second of its clock. */
    private void settle() {
        // Moves the looper clock on by one second, so delayed posts due in that time also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pump();
    }

    /** Runs what is due on the main thread and, as the system does, ends the screens that finished. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates over a copy because finished screens are removed inside the loop.
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                // Follows the lifecycle order: pause, then stop, then destroy.
                screen.pause().stop().destroy();
                screens.remove(screen);
            }
        }
    }

    /** Takes the next activity start and runs it as the system would, singleTop included. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T screen(Class<T> type) throws Exception {
        Intent intent = null;
        // Starts may come from another thread, so this polls every 10 ms for up to 20 s of wall
        // time.
        for (long end = System.currentTimeMillis() + 20000; intent == null; ) {
            assertTrue("no start of " + type.getSimpleName(), System.currentTimeMillis() < end);
            pump();
            intent = shadowOf(context).getNextStartedActivity();
            Thread.sleep(intent == null ? 10 : 0);
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityInfo declared = context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        ActivityController<? extends Activity> top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        // A singleTop activity already on top gets the intent through onNewIntent, and no second
        // instance is made.
        if (declared.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && top != null && top.get().getClass() == type) {
            top.newIntent(intent);
        } else {
            // setup() takes the new activity through create, start and resume.
            top = Robolectric.buildActivity(type, intent).setup();
            screens.add(top);
        }
        settle();
        return (T) top.get();
    }

    private static View find(View root, String text) {
        // contentEquals is used because getText returns a CharSequence, which may not be a String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Searches depth first and returns the first match in child order.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types on the SDK's keypad. */
    private void type(Activity screen, String digits) {
        View keypad = screen.findViewById(R.id.keyboard_view);
        for (char digit : digits.toCharArray()) {
            // Finds each key by its label. A matching view that is not a Button fails the test.
            View key = find(keypad, String.valueOf(digit));
            assertTrue(key instanceof Button);
            key.performClick();
        }
        settle();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits until the screen's status broadcasts, sent from the authenticator's thread, have shown the text. */
    private void assertText(String expected, Activity screen, int id) throws InterruptedException {
        // Polls every 10 ms. After 20 s the assertEquals fails and shows the expected and actual
        // text.
        for (long end = System.currentTimeMillis() + 20000; !expected.equals(text(screen, id)); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                assertEquals(expected, text(screen, id));
            }
            pump();
        }
    }

    /** Draws a pattern through the given cells (1..9, row by row) with one finger. */
    private void draw(Activity screen, int... cells) {
        // Cell views have the ids 1..9, so grid.findViewById(cell) returns a cell.
        GestureLockViewGroup grid = screen.findViewById(R.id.gesture_lock_view_group_lock_on);
        // the cells are added in the grid's first measure; a device's next frames give them their places
        grid.requestLayout();
        settle();
        // Every event in one stroke shares this down time.
        long down = SystemClock.uptimeMillis();
        View first = grid.findViewById(cells[0]);
        grid.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, first));
        for (int cell : cells) {
            grid.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, grid.findViewById(cell)));
        }
        // The finger lifts on the last cell.
        grid.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, grid.findViewById(cells[cells.length - 1])));
        settle();
    }

    private static MotionEvent touch(long down, int action, View cell) {
        // Touches the cell's centre in grid coordinates. For example, left 100 and width 60 give x
        // = 130.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
    }

    private String string(int id, Object... args) {
        return context.getString(id, args);
    }

    // ---- the jobs ----

    @Test
    public void pin_enrolThenVerifyThenDeregister() throws Exception {
        final IfaaBaseInfo info = info("pia", IFAAAuthTypeEnum.AUTHTYPE_PIN);
        String token = register(info, new UserStep() {
            @Override
            public void run() throws Exception {
                PinSettingActivity enrol = screen(PinSettingActivity.class);
                // The first entry leaves the verify prompt showing, which asks for the PIN again.
                type(enrol, "123456");
                assertEquals(string(R.string.pin_verify_prompt), text(enrol, R.id.wrong_password_prompt));
                // A confirmation that differs from the first entry shows the incompatible prompt.
                // Entering the first PIN again then completes enrolment.
                type(enrol, "280461");
                type(enrol, "280462");
                assertEquals(string(R.string.pin_enroll_incompatible_prompt), text(enrol, R.id.wrong_password_prompt));
                type(enrol, "280461");
            }
        });

        authenticate(info);
        type(screen(PinAuthActivity.class), "280461");
        // A successful authentication's message contains "response/auth".
        assertTrue(events.awaitResult(IFAAErrorCodeEnum.SUCCESS).contains("response/auth"));

        // With two tries, the first wrong PIN leaves 1 try and the second ends in AUTH_FAIL.
        ETASManager.setAuthNumber(2);
        authenticate(info);
        PinAuthActivity verify = screen(PinAuthActivity.class);
        type(verify, "280462");
        assertEquals(string(R.string.pin_verify_retry_prompt, 1), text(verify, R.id.wrong_password_prompt));
        type(verify, "280463");
        assertEquals(string(R.string.pin_verify_failed_prompt), events.awaitResult(IFAAErrorCodeEnum.STATUS_RESULT_AUTH_FAIL));

        EtasDeregister dereg = new EtasDeregister(info);
        dereg.dereg(post(dereg.deregInit().getMsg()), events);
        // The deregister result carries the token, and the token is removed from preferences.
        assertEquals(token, events.awaitResult(IFAAErrorCodeEnum.SUCCESS));
        assertNull(new IfaaSharedPreferences(info).getIfaaToken());
    }

    @Test
    public void pin_formADeregisterRemovesThePasswordHandle() throws Exception {
        final IfaaBaseInfo info = info("pat", IFAAAuthTypeEnum.AUTHTYPE_PIN);
        register(info, new UserStep() {
            @Override
            public void run() throws Exception {
                PinSettingActivity enrol = screen(PinSettingActivity.class);
                type(enrol, "280461");
                type(enrol, "280461");
            }
        });
        // PIN enrolment leaves an entry in this preference file. Deregistering through ETASManager
        // must empty it.
        SharedPreferences handles = context.getSharedPreferences("ifaa_password_handle", Context.MODE_PRIVATE);
        assertFalse(handles.getAll().isEmpty());

        final LinkedBlockingQueue<String> done = new LinkedBlockingQueue<>();
        new ETASManager(info, server.getUrl()).ifaaDeregister(new IfaaDeregisterCallback() {
            @Override
            public void onOK(IfaaServerResponse response) {
                done.add("ok");
            }

            @Override
            public void onError(IFAAErrorCodeEnum errorCode, String errorMsg) {
                done.add("error:" + errorCode);
            }
        });
        // poll returns null after 20 s, which fails the test.
        assertEquals("ok", done.poll(20, TimeUnit.SECONDS));
        assertTrue(handles.getAll().isEmpty());
    }

    @Test
    public void pinField_textLongerThanItsSlots_isCutToThem() {
        PasswordEditText field = new PasswordEditText(context);
        // Seven characters are cut to the six slots.
        field.setText("2804619");
        assertEquals("280461", field.getText().toString());
    }

    @Test
    public void gesture_enrolThenVerify_lockAfterTheLastTryHoldsSixtySeconds() throws Exception {
        final IfaaBaseInfo info = info("gil", IFAAAuthTypeEnum.AUTHTYPE_GESTURE);
        register(info, new UserStep() {
            @Override
            public void run() throws Exception {
                GestureLockActivity enrol = screen(GestureLockActivity.class);
                // A three-cell pattern is refused. The four-cell one is then asked for again to
                // confirm it.
                draw(enrol, 1, 2, 3);
                assertEquals(string(R.string.gesture_enroll_lock_failed_prompt), text(enrol, R.id.tv_prompt_lock_on));
                draw(enrol, 1, 2, 3, 6);
                assertEquals(string(R.string.gesture_enroll_confirm_lock_prompt), text(enrol, R.id.tv_prompt_lock_on));
                draw(enrol, 1, 2, 3, 5);
                assertEquals(string(R.string.gesture_enroll_incompatible_lock_prompt), text(enrol, R.id.tv_prompt_lock_on));
                draw(enrol, 1, 2, 3, 6);
            }
        });

        authenticate(info);
        GestureLockActivity verify = screen(GestureLockActivity.class);
        // Four wrong patterns show 4, 3, 2 and 1 tries left. The fifth locks.
        for (int left = 4; left >= 1; left--) {
            draw(verify, 7, 8, 9, 6);
            assertEquals(string(R.string.gesture_verify_retry_prompt, left), text(verify, R.id.tv_prompt_lock_on));
        }
        draw(verify, 7, 8, 9, 6);
        String locked = string(R.string.gesture_handle_lock_prompt);
        assertEquals(locked, events.awaitResult(IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK));

        // While locked, authenticate reports the block at once and opens no screen.
        authenticate(info);
        assertEquals(locked, events.awaitResult(IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK));
        assertNull(shadowOf(context).getNextStartedActivity());

        // a minute later: the lock, stamped with the wall clock, has run out
        SharedPreferences record = context.getSharedPreferences("passwordFailureRecord", Context.MODE_PRIVATE);
        for (String key : record.getAll().keySet()) {
            record.edit().putLong(key, record.getLong(key, 0) - 60_000).commit();
        }
        authenticate(info);
        draw(screen(GestureLockActivity.class), 1, 2, 3, 6);
        assertTrue(events.awaitResult(IFAAErrorCodeEnum.SUCCESS).contains("response/auth"));
    }

    @Test
    public void fingerprintPrompt_noMatchAgainThenFallback_cancel() throws Exception {
        final ShadowFingerprintManager sensor = IfaaTestPhone.fingerprintSensor(context);
        IfaaBaseInfo info = info("fran", IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        // "reason" becomes the dialog title and "fallback" the fallback label.
        info.usingDefaultAuthUI("reason", "fallback");
        register(info, new UserStep() {
            @Override
            public void run() throws Exception {
                screen(FingerPrintAuthActivity.class);
                // The sensor's result reaches only an authenticate call that is already pending,
                // so this waits for the client to listen first.
                events.await("status:STATUS_WAITING_FOR_INPUT");
                sensor.authenticationSucceeds();
            }
        });

        authenticate(info);
        FingerPrintAuthActivity prompt = screen(FingerPrintAuthActivity.class);
        assertText("reason", prompt, R.id.textDialog_title);
        events.await("status:STATUS_WAITING_FOR_INPUT");
        // One non-match retitles the prompt and shows the fallback row.
        sensor.authenticationFails();
        settle();
        assertText(string(R.string.ifaa_again), prompt, R.id.textDialog_title);
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.lo_fallback).getVisibility());
        prompt.findViewById(R.id.tv_fallback).performClick();
        events.awaitResult(IFAAErrorCodeEnum.STATUS_RESULT_FALLBACK);

        authenticate(info);
        screen(FingerPrintAuthActivity.class).findViewById(R.id.tv_fpCancel).performClick();
        events.awaitResult(IFAAErrorCodeEnum.STATUS_RESULT_CANCELED);
    }

    private static final byte[] FACE = "eyes-nose-mouth of the enrolled user".getBytes();
    private static final byte[] OTHER_FACE = "someone else entirely, not the user".getBytes();

    private IfaaBaseInfo faceUser(String user) {
        // The face screen needs camera permission, and the manager needs a face enrolled.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        IFAAFaceManager.getInstance().enrollFace(FACE);
        IfaaBaseInfo info = info(user, IFAAAuthTypeEnum.AUTHTYPE_FACE);
        info.usingDefaultAuthUI("reason", "fallback");
        return info;
    }

    /** Shows a face to the camera once the recogniser waits for one. */
    private void show(byte[] face) throws InterruptedException {
        // presentFace returns false until the recogniser is waiting for a face. This retries for
        // up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; !IFAAFaceManager.getInstance().presentFace(face); ) {
            assertTrue("the recogniser waits for no face", System.currentTimeMillis() < end);
            pump();
            Thread.sleep(10);
        }
        settle();
    }

    /** Registers the user's face on the face screen: the success ring, then the screen closes by itself. */
    private final UserStep faceSeen = new UserStep() {
        @Override
        public void run() throws Exception {
            FaceAuthActivity prompt = screen(FaceAuthActivity.class);
            show(FACE);
            assertText(string(R.string.ifaa_face_authentication_succeeded), prompt, R.id.tv_reasion_title);
            assertEquals(View.GONE, prompt.findViewById(R.id.face_image).getVisibility());
            // Only idles here. The pump after the loop destroys the finished screen.
            for (long end = System.currentTimeMillis() + 5000; !prompt.isFinishing(); Thread.sleep(10)) {
                assertTrue("the face screen stays after the ring", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
            }
            pump();
        }
    };

    @Test
    public void faceScreen_registerAndVerify_successRing() throws Exception {
        IfaaBaseInfo info = faceUser("faye");
        register(info, faceSeen);
        EtasAuthentication auth = authenticate(info);
        // The same step drives the authentication's face screen.
        faceSeen.run();
        assertEquals(IFAAErrorCodeEnum.SUCCESS,
                auth.authFinish(post(events.awaitResult(IFAAErrorCodeEnum.SUCCESS))).getCode());
    }

    @Test
    public void faceScreen_failureRetryThenFallback_cancel() throws Exception {
        IfaaBaseInfo info = faceUser("felix");
        register(info, faceSeen);

        authenticate(info);
        FaceAuthActivity prompt = screen(FaceAuthActivity.class);
        show(OTHER_FACE);
        assertText(string(R.string.ifaa_face_authentication_failed), prompt, R.id.tv_reasion_title);
        // After the first failure, the fallback button offers a retry.
        assertText(string(R.string.ifaa_again), prompt, R.id.tv_fallback);
        prompt.findViewById(R.id.tv_fallback).performClick();
        // The retry opens the singleTop face screen again, so the same instance gets the intent.
        assertSame("the retry reuses the screen", prompt, screen(FaceAuthActivity.class));
        show(OTHER_FACE);
        // After the second failure the button becomes the fallback, and clicking it ends with
        // FALLBACK.
        assertText("fallback", prompt, R.id.tv_fallback);
        prompt.findViewById(R.id.tv_fallback).performClick();
        events.awaitResult(IFAAErrorCodeEnum.STATUS_RESULT_FALLBACK);

        authenticate(info);
        screen(FaceAuthActivity.class).findViewById(R.id.tv_cancle).performClick();
        events.awaitResult(IFAAErrorCodeEnum.STATUS_RESULT_CANCELED);
        settle();
        // After a cancel, no face session is waiting, so presentFace returns false.
        assertFalse("cancel ended the face session", IFAAFaceManager.getInstance().presentFace(FACE));
    }

    private interface UserStep {
        void run() throws Exception;
    }

    /** Records the host's callbacks as lines; waiting runs the main thread meanwhile. */
    private class Events implements EtasAuthenticatorCallback {
        /**
         * Callbacks can arrive from other threads, hence the blocking queue.
         */
        private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

        /**
         * Skips status lines. Any other line that does not match first fails the test. The 20 s
         * limit is checked only when a poll comes back empty.
         */
        String await(String prefix) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 20000; ; ) {
                pump();
                String line = lines.poll(10, TimeUnit.MILLISECONDS);
                if (line == null) {
                    assertTrue("no " + prefix, System.currentTimeMillis() < end);
                } else if (line.startsWith(prefix)) {
                    return line;
                } else {
                    assertTrue("got " + line + " waiting for " + prefix, line.startsWith("status:"));
                }
            }
        }

        /**
         * A line "result:SUCCESS abc" with code SUCCESS returns "abc". A result with another code
         * fails the test.
         */
        String awaitResult(IFAAErrorCodeEnum code) throws InterruptedException {
            String line = await("result:");
            assertTrue(line, line.startsWith("result:" + code + " "));
            return line.substring(("result:" + code + " ").length());
        }

        @Override
        public void onStatus(IfaaCommon.AuthStatusCode statusCode) {
            lines.add("status:" + statusCode);
        }

        @Override
        public void onResult(EtasResult etasResult) {
            lines.add("result:" + etasResult.getCode() + " " + etasResult.getMsg());
        }
    }
}
