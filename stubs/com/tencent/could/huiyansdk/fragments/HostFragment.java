package com.tencent.could.huiyansdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.could.huiyansdk.view.LoadingFrontAnimatorView;

/**
 * Stand-in for the face-liveness SDK's liveness screen: a status line, a prompt line and the
 * loading ring, built in code. state -1 means the screen is leaving.
 */
public class HostFragment extends BaseFragment {
    public int state;
    public TextView statusView;
    public TextView messageDisplay;
    public LoadingFrontAnimatorView loadingView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            statusView = new TextView(inflater.getContext());
            messageDisplay = new TextView(inflater.getContext());
            loadingView = new LoadingFrontAnimatorView(inflater.getContext());
            layout.addView(statusView);
            layout.addView(messageDisplay);
            layout.addView(loadingView, new LinearLayout.LayoutParams(200, 200));
            rootView = layout;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** Alpha of the whole screen, 0..255. */
    public void setAlpha(int alpha) {
        if (rootView != null) {
            rootView.setAlpha(alpha / 255f);
        }
    }
}
