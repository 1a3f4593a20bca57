/*
 * Shared base for the fragments here. It posts work to the attached activity's UI thread and
 * finishes that activity. It picks a Resources source that still works when the fragment is
 * detached. It also lets subclasses cache an inflated view in rootView, which onCreateView returns
 * and both destroy callbacks clear.
 */
package com.tencent.could.huiyansdk.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tencent.could.huiyansdk.api.ApiManager;
import com.tencent.could.huiyansdk.utils.DebugLogger;

import java.util.Objects;

public class BaseFragment extends Fragment {

    public View rootView;

    public void runOnUi(Runnable runnable) {

        // getActivity() is null when the fragment is detached, so the runnable never runs in that
        // case.
        FragmentActivity attached = getActivity();
        if (attached != null) {
            attached.runOnUiThread(runnable);
        } else {
            DebugLogger.Holder.instance.error("BaseFragment", "fragment attach activity is null");
        }
    }

    // 结束所在的Activity
    public void finishActivity() {
        // requireNonNull throws NullPointerException when the fragment is not attached, instead of
        // returning quietly.
        if (Objects.requireNonNull(getActivity()).isFinishing()) {
            // 如果Activity正在关闭或已经关闭，我们不应该继续操作
            return;
        }
        Objects.requireNonNull(getActivity()).finish();
    }

    //获取本地语言资源文件
    public Resources getLocalizedResources() {
        if (isAdded()) {
            return getResources();
        }
        // A detached fragment falls back to the context held by ApiManager.
        Context context = ApiManager.getInstance().getContext();
        if (context != null) {
            return context.getResources();
        } else {
            DebugLogger.Holder.instance.error("BaseFragment", "get context is null!");
        }
        // Reached only when that context is null, and getResources() on a detached fragment throws
        // IllegalStateException.
        return getResources();
    }

    // 已有根视图时直接复用
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Subclasses set rootView before calling up, so their view is returned; otherwise the base
        // Fragment behaviour applies.
        if (rootView != null) {
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onSetupComplete() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rootView != null) {
            rootView = null;
        }

    }

    @Override
    public void onDestroyView() {
        // Clearing rootView here makes the next onCreateView inflate a fresh view instead of
        // reattaching the old one.
        super.onDestroyView();
        if (rootView != null) {
            rootView = null;
        }
    }
}
