package com.tencent.could.huiyansdk.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HuiyanUtilsTest {

    @Test
    public void poolsHandReleasedByteArraysBack() {
        FrameBytePool frames = new FrameBytePool();
        byte[] frame = new byte[64];
        assertTrue(frames.releaseBytes(frame));
        assertSame(frame, frames.framePool.acquire());
        assertNull(frames.framePool.acquire());

        ObjectPool<byte[]> bytes = new BytePoolHolder().bytePool;
        byte[] buffer = new byte[8];
        bytes.release(buffer);
        assertSame(buffer, bytes.acquire());
    }

    @Test
    public void threadPoolRunsATask() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        ThreadPoolManager.Holder.instance.execute(() -> {
            ranOn.set(Thread.currentThread());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ranOn.get());
    }

    @Test
    public void permissionCheckAnswersGrantedAndDenied() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionChecker.storagePermissions);
        assertTrue(PermissionChecker.hasPermissions(app, PermissionChecker.storagePermissions));

        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(PermissionChecker.hasPermissions(app, PermissionChecker.storagePermissions));
    }
}
