package com.zenletra.sdk.authenticatorservice.common.manager;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.authenticatorservice.common.ta.TACommandHandle;
import com.zenletra.sdk.authenticatorservice.compat.business.IFAATAEntrance;

/**
 * Facade of the soft trusted application (compat TEE) of phones without an IFAA framework.
 */
public class IFAAManagerCompat extends IFAAManagerBase {
    /**
     * AAID of the soft authenticator, sent to the server as the device model.
     */
    public static final String COMPAT_AAID = "ZL-COMPAT-SOFT-TA";
    /**
     * volatile so the double-checked getInstance publishes a fully built instance.
     */
    private static volatile IFAAManagerCompat sInstance;

    private final TACommandHandle mHandle = new TACommandHandle() {
        @Override
        public byte[] invokeCmd(byte[] req) {
            try {
                // Failures inside the soft TA are logged and become null, the no-reply value of
                // TACommandHandle.
                return IFAATAEntrance.processCmd(mContext, req);
            } catch (Throwable e) {
                AuthenticatorLOG.error(e);
                return null;
            }
        }
    };

    private IFAAManagerCompat(Context context) {
        super(context);
    }

    /**
     * The first caller's context is kept; contexts passed later are ignored.
     */
    public static IFAAManagerCompat getInstance(Context context) {
        if (sInstance == null) {
            synchronized (IFAAManagerCompat.class) {
                if (sInstance == null) {
                    sInstance = new IFAAManagerCompat(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public String getDeviceModel() {
        return COMPAT_AAID;
    }

    @Override
    public void startBIOManager(int authType) {
        // authType is not used: the general security settings screen opens for every type.
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        // NEW_TASK is needed because mContext is the application context, not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public TACommandHandle getTaCommandHandle() {
        return mHandle;
    }
}
