package com.zenletra.sdk.authenticatorservice.compat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    @Test
    public void malformedRequest_isReportedAndLeavesTheManagerFree() {
        // Clears the singleton so the manager is built on this test's application with no state
        // left by earlier tests.
        ReflectionHelpers.setStaticField(AuthManager.class, "sinstance", null);
        AuthManager manager = AuthManager.getInstance(RuntimeEnvironment.getApplication());
        final List<Integer> results = new ArrayList<>();
        AuthenticatorCallback callback = new AuthenticatorCallback() {
            @Override
            public void onStatus(int status) {
            }

            @Override
            public void onResult(AuthenticatorResponse response) {
                results.add(response.getResult());
            }
        };
        assertTrue(manager.registerCallback(2, "not an IFAF message", callback));
        manager.doRegister();
        // The malformed message is reported through onResult during doRegister.
        assertEquals(101, (int) results.get(0));
        // A second registerCallback is accepted, so the failed request released the manager.
        assertTrue(manager.registerCallback(2, "{}", callback));
    }
}
