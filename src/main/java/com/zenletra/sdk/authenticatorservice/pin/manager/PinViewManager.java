package com.zenletra.sdk.authenticatorservice.pin.manager;

import android.content.Context;
import android.content.Intent;

import com.valmeza.etas.activity.PinAuthActivity;
import com.valmeza.etas.activity.PinSettingActivity;
import com.zenletra.sdk.authenticatorservice.pin.constants.PinConstants;

/**
 * Opens the PIN screens; each reports its result to AuthManager.
 */
public class PinViewManager {
    /**
     * volatile so the double-checked lock never publishes a half-built instance.
     */
    private static volatile PinViewManager sinstance;
    private Context mContext;

    private PinViewManager(Context context) {
        // Application context, so the singleton holds no activity. The first caller's context is
        // the one kept.
        mContext = context.getApplicationContext();
    }

    public static PinViewManager getInstance(Context context) {
        if (sinstance == null) {
            synchronized (PinViewManager.class) {
                if (sinstance == null) {
                    sinstance = new PinViewManager(context);
                }
            }
        }
        return sinstance;
    }

    /**
     * Register opens the setting screen and authenticate the auth screen. Both get the same two
     * extras.
     */
    public void startRegister(String userId, String transType) {
        startPinView(PinSettingActivity.class, userId, transType);
    }

    public void startAuthenticate(String userId, String transType) {
        startPinView(PinAuthActivity.class, userId, transType);
    }

    private void startPinView(Class<?> activity, String userId, String transType) {
        Intent intent = new Intent(mContext, activity);
        // started from the application context, so it needs a task of its own
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PinConstants.PIN_KEY_USER_ID, userId);
        intent.putExtra(PinConstants.PIN_KEY_TRANSACTION_TYPE, transType);
        mContext.startActivity(intent);
    }
}
