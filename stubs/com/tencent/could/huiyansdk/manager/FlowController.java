package com.tencent.could.huiyansdk.manager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for the face-liveness SDK's screen flow: the host activity showing the SDK's pages is
 * set in flow.activity; back() leaves the current page, or the activity when it is the last one.
 */
public class FlowController {
    public static final FlowController INSTANCE = new FlowController();

    public final Flow flow = new Flow();

    public static class Flow {
        public FragmentActivity activity;

        public void back() {
            if (activity == null) {
                return;
            }
            FragmentManager manager = activity.getSupportFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            } else {
                activity.finish();
            }
        }
    }
}
