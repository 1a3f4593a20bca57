package com.tencent.could.huiyansdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.tencent.could.huiyansdk.manager.LightSensorManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HuiyanUtilsTest {

    @Test
    public void poolsHandReleasedByteArraysBack() {
        FrameBytePool frames = new FrameBytePool();
        byte[] frame = new byte[64];
        // true means the pool took the array.
        assertTrue(frames.releaseBytes(frame));
        assertSame(frame, frames.framePool.acquire());
        // The pool holds only what was released. Once it is emptied, acquire returns null rather
        // than a new array.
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
        // Runs on a pool thread, never the caller's. The latch waits at most five seconds.
        ThreadPoolManager.Holder.instance.execute(() -> {
            ranOn.set(Thread.currentThread());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ranOn.get());
    }

    @Test
    public void lightReadingsReachTheListenerUntilStop() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // The shadow has no light sensor until one is added, and without it there is nothing to
        // register with.
        shadowOf(sensors).addSensor(light);
        List<Float> readings = new ArrayList<>();
        LightSensorManager manager = LightSensorManager.InstanceHolder.INSTANCE;
        manager.start(app, readings::add);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{42f}).build());
        // Events after stop, like the 7 below, must not reach the listener.
        manager.stop();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{7f}).build());
        assertEquals(Arrays.asList(42f), readings);
    }

    @Test
    public void typingQueueShowsTextsOneAfterAnother() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextView view = new TextView(activity);
        activity.setContentView(view);
        TextTypingQueue queue = new TextTypingQueue();
        queue.start(view);
        Looper worker = queue.workerThread.getLooper();
        // Runs the worker's start-up messages before the first text is queued.
        shadowOf(worker).idle();
        queue.enqueueText("请眨眼");
        // The text is set on the main thread, so that looper is idled too.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请眨眼", view.getText().toString());
        queue.enqueueText("请张嘴");
        queue.enqueueText("请点头");
        for (String next : new String[]{"请张嘴", "请点头"}) {
            // Each later text waits on the worker: its clock is moved one second, then the main
            // thread shows the text.
            shadowOf(worker).idleFor(Duration.ofSeconds(1));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(next, view.getText().toString());
        }
        queue.stop();
    }

    @Test
    public void permissionCheckAnswersGrantedAndDenied() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionChecker.storagePermissions);
        assertTrue(PermissionChecker.hasPermissions(app, PermissionChecker.storagePermissions));

        // Denying one permission of the set makes the whole check fail.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(PermissionChecker.hasPermissions(app, PermissionChecker.storagePermissions));
    }
}
