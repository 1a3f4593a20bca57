/*
 * Implements StatusListener for the host fragment. Each update is posted to the UI thread and then
 * written to the host's status text, message text or loading view. A write is skipped when its
 * target view is null.
 */
package com.tencent.could.huiyansdk.fragments;

import android.text.TextUtils;
import android.widget.TextView;

import com.tencent.could.huiyansdk.callback.StatusListener;
import com.tencent.could.huiyansdk.view.LoadingFrontAnimatorView;

public class StatusCallbackImpl implements StatusListener {
    public final HostFragment host;

    public StatusCallbackImpl(HostFragment host) {
        this.host = host;
    }

    @Override
    public void showStatus(String message, int color) {
        host.runOnUi(() -> applyStatus(color, message));
    }

    @Override
    public void showMessage(String message) {
        host.runOnUi(() -> applyMessage(message));
    }

    private void applyStatus(int color, String message) {
        TextView statusView = host.statusView;
        if (statusView != null) {
            statusView.setTextColor(color);
            statusView.setText(message);
        }
    }

    @Override
    public void setLoadingColor(int pbColor) {
        host.runOnUi(() -> applyLoadingColor(pbColor));
    }

    private void applyMessage(String message) {
        if (host.messageDisplay == null) {
            return;
        }
        // Null and empty messages both clear the text, so null never reaches setText.
        if (TextUtils.isEmpty(message)) {
            host.messageDisplay.setText("");
        } else {
            host.messageDisplay.setText(message);
        }
    }

    private void applyLoadingColor(int pbColor) {
        LoadingFrontAnimatorView loadingView = host.loadingView;
        // An unchanged color returns early and avoids a needless redraw.
        if (loadingView == null || pbColor == loadingView.loadingColor) {
            return;
        }
        // Without a paint object loadingColor is left untouched, so it stays in step with what is
        // drawn.
        if (loadingView.paint != null) {
            loadingView.loadingColor = pbColor;
            loadingView.paint.setColor(pbColor);
            // invalidate schedules a redraw so the new paint color shows.
            loadingView.invalidate();
        }
    }
}
