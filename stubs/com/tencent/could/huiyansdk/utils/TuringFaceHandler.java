package com.tencent.could.huiyansdk.utils;

/**
 * Stand-in for the face-liveness SDK's frame-security check driver: holds the check's flags; the
 * check is finished once its result has come in.
 */
public class TuringFaceHandler {
    public boolean previewDestroyed;
    public boolean frameChecked;
    public boolean frameCheckFinished;

    public static void setPreviewDestroyed(TuringFaceHandler handler, boolean destroyed) {
        handler.previewDestroyed = destroyed;
    }

    public static void setFrameChecked(TuringFaceHandler handler, boolean checked) {
        handler.frameChecked = checked;
    }

    public static void finishFrameCheck(TuringFaceHandler handler) {
        if (handler.frameChecked) {
            handler.frameCheckFinished = true;
        }
    }
}
