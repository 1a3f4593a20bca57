package com.tencent.could.aicamare;

import android.graphics.SurfaceTexture;

/**
 * Stand-in for the face-liveness camera SDK's camera (a device, not rebuilt here): it only keeps
 * whether the camera is open and previewing.
 */
public class CameraHolder {
    public boolean opened = true;
    public boolean previewing;

    public void startPreview(SurfaceTexture surface) {
        if (opened) {
            previewing = true;
        }
    }

    public void closeCamera() {
        previewing = false;
        opened = false;
    }
}
