package com.tencent.could.huiyansdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.tencent.could.aicamare.CameraHolder;
import com.tencent.could.component.common.eventreport.api.ReportInfo;
import com.tencent.could.huiyansdk.api.ApiManager;
import com.tencent.could.huiyansdk.entity.AuthInfo;
import com.tencent.could.huiyansdk.entity.TuringImageResult;
import com.tencent.could.huiyansdk.view.CameraDateGatherView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HuiyanCheckTest {

    /**
     * The event manager is one shared instance, so read it right after the call under test.
     */
    private static ReportInfo lastReport() {
        return com.tencent.could.component.common.eventreport.api.EventReportManager.InstanceHolder.INSTANCE
                .getReportInfo();
    }

    @Test
    public void previewAvailableAndDestroyedReachTheCamera() {
        TuringFaceHandler controller = new TuringFaceHandler();
        CameraDateGatherView view = new CameraDateGatherView(RuntimeEnvironment.getApplication());
        view.cameraHolder = new CameraHolder();
        CameraPreviewCallback callback = new CameraPreviewCallback(controller, view);

        callback.onPreviewAvailable();
        assertTrue(view.cameraHolder.previewing);

        // Destroying the preview stops it, closes the camera and flags the handler.
        callback.onPreviewDestroyed();
        assertFalse(view.cameraHolder.previewing);
        assertFalse(view.cameraHolder.opened);
        assertTrue(controller.previewDestroyed);
    }

    @Test
    public void frameCheckSuccessAndFailureSetTheFlagAndFinish() {
        AuthInfo authInfo = new AuthInfo();
        // The callback writes into the auth info held by the ApiManager singleton, so install a
        // fresh one.
        ApiManager.getInstance().authInfo = authInfo;

        TuringFaceHandler passed = new TuringFaceHandler();
        new TuringFrameCheckCallback(passed).onSuccess(new TuringImageResult());
        assertTrue(authInfo.frameCheck.passed);
        assertTrue(passed.frameChecked && passed.frameCheckFinished);
        assertEquals("GetTuringFrameCheckSuccess", lastReport().eventName);

        // A fresh handler keeps flags from the passing case from carrying over. authInfo is
        // shared, so passed flips back.
        TuringFaceHandler failed = new TuringFaceHandler();
        new TuringFrameCheckCallback(failed).onFailure("timeout");
        assertFalse(authInfo.frameCheck.passed);
        assertTrue(failed.frameChecked && failed.frameCheckFinished);
        assertEquals("GetTuringFrameCheckError", lastReport().eventName);
        // The failure reason travels in the event data.
        assertTrue(lastReport().eventData.contains("timeout"));
    }
}
