/*
 * Relays preview lifecycle events to the camera of a gather view. When a preview becomes
 * available, it starts the camera preview. When the preview is destroyed, it marks the
 * controller's preview as destroyed and closes the camera. A null gather view or camera holder
 * reduces either event to a log entry.
 */
package com.tencent.could.huiyansdk.utils;

import com.tencent.could.aicamare.CameraHolder;
import com.tencent.could.huiyansdk.view.CameraDateGatherView;
import com.tencent.turingcam.PreviewCallback;

public class CameraPreviewCallback implements PreviewCallback {
    public final TuringFaceHandler controller;
    public final CameraDateGatherView gatherView;

    public CameraPreviewCallback(TuringFaceHandler controller, CameraDateGatherView gatherView) {
        this.controller = controller;
        this.gatherView = gatherView;
    }

    @Override
    public void onPreviewAvailable() {
        DebugLogger.Holder.instance.error("TuringFaceHandler", "onPreviewAvailable!");
        if (null == gatherView) {
            return;
        }
        CameraHolder cameraHolder = gatherView.cameraHolder;
        if (null != cameraHolder) {
            cameraHolder.startPreview(null);
        }
    }

    @Override
    public void onPreviewDestroyed() {
        // The destroyed flag is set before the null checks, so the controller records it even when
        // there is no view whose camera could be closed.
        TuringFaceHandler.setPreviewDestroyed(controller, true);
        DebugLogger.Holder.instance.error("TuringFaceHandler", "onPreviewDestroyed!");
        if (null == gatherView) {
            return;
        }
        CameraHolder cameraHolder = gatherView.cameraHolder;
        if (null != cameraHolder) {
            cameraHolder.closeCamera();
        }
    }
}
