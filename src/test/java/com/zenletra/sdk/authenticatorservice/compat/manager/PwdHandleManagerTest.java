package com.zenletra.sdk.authenticatorservice.compat.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PwdHandleManagerTest {

    @Test
    public void enrollVerifyAndRemove() throws Exception {
        // The provider goes in and is emptied before the hardware key is imported, so enroll sees
        // only that key.
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.reset();
        assertTrue(DeviceManager.importHwKey(EtasKeystore.random(32)));
        Context context = RuntimeEnvironment.getApplication();
        PwdHandleManager manager = new PwdHandleManager(context, Integer.MIN_VALUE, "login", "user-1");

        byte[] handle = manager.enroll("123456".getBytes());

        // A second instance with the same arguments reads the enrolled handle back instead of
        // relying on the first instance.
        PwdHandleManager later = new PwdHandleManager(context, Integer.MIN_VALUE, "login", "user-1");
        assertArrayEquals(handle, later.verify("123456".getBytes()));
        assertNull(later.verify("654321".getBytes()));
        // Another user id gets null even with the right password.
        assertNull(new PwdHandleManager(context, Integer.MIN_VALUE, "login", "user-2").verify("123456".getBytes()));

        later.removedPasswordHandle();
        assertNull(later.verify("123456".getBytes()));
    }
}
