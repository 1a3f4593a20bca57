package com.tencent.could.huiyansdk.view;

import android.content.Context;
import android.view.View;

import com.tencent.could.aicamare.CameraHolder;

/**
 * Stand-in for the face-liveness SDK's camera preview view; it holds the camera it shows.
 */
public class CameraDateGatherView extends View {
    public CameraHolder cameraHolder;

    public CameraDateGatherView(Context context) {
        super(context);
    }
}
