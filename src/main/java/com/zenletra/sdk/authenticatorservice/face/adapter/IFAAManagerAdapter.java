package com.zenletra.sdk.authenticatorservice.face.adapter;

import android.content.Context;

import com.zenletra.sdk.authenticatorservice.common.manager.IFAAFwFactory;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerCompat;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerFacade;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerSystem;

import org.ifaa.android.manager.face.IFAAFaceManager;

/**
 * The face path's view of the IFAA trusted application: the framework's when the phone has one,
 * else the soft one; enrolled faces come from the face recogniser.
 */
public class IFAAManagerAdapter {
    /**
     * volatile so that the double-checked lock in getInstance never hands out a half-built
     * instance.
     */
    private static volatile IFAAManagerAdapter sInstance;
    private final Context mContext;

    private IFAAManagerAdapter(Context context) {
        // Keeps the application context so the singleton holds no activity. The first caller's
        // context is the one kept.
        mContext = context.getApplicationContext();
    }

    public static IFAAManagerAdapter getInstance(Context context) {
        if (sInstance == null) {
            synchronized (IFAAManagerAdapter.class) {
                if (sInstance == null) {
                    sInstance = new IFAAManagerAdapter(context);
                }
            }
        }
        return sInstance;
    }

    public boolean isSupportIFAAManager() {
        return IFAAFwFactory.getIFAAManager(mContext) != null;
    }

    /**
     * Chosen on every call, so the facade follows whether the framework manager is present at that
     * moment.
     */
    public IFAAManagerFacade getFacade() {
        return isSupportIFAAManager() ? IFAAManagerSystem.getInstance(mContext) : IFAAManagerCompat.getInstance(mContext);
    }

    public String getDeviceID() {
        return getFacade().getDeviceID();
    }

    public String getDeviceModel() {
        return getFacade().getDeviceModel();
    }

    public int getUserStatus(String token) {
        return getFacade().getUserStatus(token);
    }

    public int getEnabled(int bioType) {
        // 1 when at least one face is enrolled, else 0.
        return getIDList(bioType).length > 0 ? 1 : 0;
    }

    public int[] getIDList(int bioType) {
        // The list always comes from the face recogniser, whatever bioType is passed.
        return IFAAFaceManager.getInstance().getIDList();
    }

    public void startBIOManager(int bioType) {
        getFacade().startBIOManager(bioType);
    }
}
