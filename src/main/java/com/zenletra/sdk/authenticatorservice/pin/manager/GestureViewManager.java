package com.zenletra.sdk.authenticatorservice.pin.manager;

import android.content.Context;
import android.content.Intent;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.R;
import com.valmeza.etas.activity.GestureLockActivity;
import com.valmeza.etas.constants.IfaaConstants;
import com.valmeza.etas.manager.PasswordManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthManager;

/**
 * Opens the gesture screen for enrolment or verification; it reports its result to AuthManager.
 */
public class GestureViewManager {
    private static volatile GestureViewManager sinstance;
    private Context mContext;

    private GestureViewManager(Context context) {
        // Application context, so the singleton holds no activity. The first caller's context is
        // kept.
        mContext = context.getApplicationContext();
    }

    public static GestureViewManager getInstance(Context context) {
        if (sinstance == null) {
            synchronized (GestureViewManager.class) {
                if (sinstance == null) {
                    sinstance = new GestureViewManager(context);
                }
            }
        }
        return sinstance;
    }

    /**
     * A user whom the gesture screen locked after the last wrong draw gets a system block until the
     * lock runs out, without the screen opening.
     */
    public void startGestureLock(String userId, String transType, boolean isRegister) {
        // The lock is checked only for verification. Enrolment always opens the screen.
        if (!isRegister && PasswordManager.isLock(mContext,
                IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_GESTURE.getValue(), transType, userId)) {
            // A locked user gets the system-block code and the lock prompt through AuthManager,
            // and no screen opens.
            AuthManager.getInstance(mContext).doError(
                    IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK.getValue(),
                    mContext.getString(R.string.gesture_handle_lock_prompt));
            return;
        }
        Intent intent = new Intent(mContext, GestureLockActivity.class);
        // Started from the application context, so it needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // GestureLockActivity reads these three extras by the IfaaConstants keys.
        intent.putExtra(IfaaConstants.IFAA_KEY_IS_REGISTER_VIEW, isRegister);
        intent.putExtra(IfaaConstants.IFAA_KEY_USER_ID, userId);
        intent.putExtra(IfaaConstants.IFAA_KEY_TRANSACTION_TYPE, transType);
        mContext.startActivity(intent);
    }
}
