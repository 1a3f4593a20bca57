package com.zenletra.sdk.authenticatorservice.common.manager;

import android.content.Context;

import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.authenticatorservice.common.ta.TACommandHandle;

import org.ifaa.android.manager.IFAAManager;

/**
 * Facade of the trusted application behind the phone's IFAA framework.
 */
public class IFAAManagerSystem extends IFAAManagerBase {
    /**
     * volatile so the double-checked getInstance publishes a fully built instance; the first
     * context is kept.
     */
    private static volatile IFAAManagerSystem sInstance;

    private final TACommandHandle mHandle = new TACommandHandle() {
        @Override
        public byte[] invokeCmd(byte[] req) {
            // Fetched on every command, so each call repeats the reflection lookup.
            IFAAManager manager = IFAAFwFactory.getIFAAManager(mContext);
            if (manager == null) {
                // No framework gives null, which callers read as no reply.
                return null;
            }
            try {
                return manager.processCmd(mContext, req);
            } catch (Throwable e) {
                AuthenticatorLOG.error(e);
                return null;
            }
        }
    };

    private IFAAManagerSystem(Context context) {
        super(context);
    }

    public static IFAAManagerSystem getInstance(Context context) {
        if (sInstance == null) {
            synchronized (IFAAManagerSystem.class) {
                if (sInstance == null) {
                    sInstance = new IFAAManagerSystem(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public String getDeviceModel() {
        IFAAManager manager = IFAAFwFactory.getIFAAManager(mContext);
        // Null when the phone has no IFAA framework.
        return manager == null ? null : manager.getDeviceModel();
    }

    @Override
    public void startBIOManager(int authType) {
        IFAAManager manager = IFAAFwFactory.getIFAAManager(mContext);
        // Without a framework nothing opens and the caller gets no signal.
        if (manager != null) {
            manager.startBIOManager(mContext, authType);
        }
    }

    @Override
    public TACommandHandle getTaCommandHandle() {
        return mHandle;
    }
}
