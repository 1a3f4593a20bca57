package com.tencent.turingcam;

/**
 * Stand-in for the camera-risk SDK's preview callback.
 */
public interface PreviewCallback {
    void onPreviewAvailable();

    void onPreviewDestroyed();
}
