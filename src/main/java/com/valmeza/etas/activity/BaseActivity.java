package com.valmeza.etas.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.valmeza.etas.R;

/**
 * Common base of the SDK's full-screen pages; it colours the status bar to match their title bar.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * onCreate does not call this; each page calls it itself.
     */
    protected void initStatusBar() {
        Window window = getWindow();
        // The translucent flag must be cleared and system-bar drawing enabled, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.etas_status_bar_color));
    }
}
