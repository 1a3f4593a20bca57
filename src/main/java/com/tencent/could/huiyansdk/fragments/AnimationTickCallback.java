/*
 * On each animation frame, posts work to the host's UI thread that, unless the host's state is -1,
 * sets alpha to 255 and fades in the loading view when one exists.
 */
package com.tencent.could.huiyansdk.fragments;

import com.tencent.could.huiyansdk.view.LoadingFrontAnimatorView;
import com.tencent.youtu.sdkkitframework.framework.AnimationDriver;

public class AnimationTickCallback implements AnimationDriver.FrameListener {
    public final HostFragment host;

    public AnimationTickCallback(HostFragment host) {
        this.host = host;
    }

    @Override
    public void onFrame(long frameTimeMillis) {
        // If the host is detached from its activity, this reveal is dropped and only an error is
        // logged.
        host.runOnUi(this::revealLoading);
    }

    private void revealLoading() {
        if (host.state == -1) {
            return;
        }
        host.setAlpha(255);
        LoadingFrontAnimatorView loadingView = host.loadingView;
        if (loadingView != null) {
            loadingView.fadeIn();
        }
    }
}
