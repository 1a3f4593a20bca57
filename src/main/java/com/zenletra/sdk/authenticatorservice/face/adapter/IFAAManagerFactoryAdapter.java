package com.zenletra.sdk.authenticatorservice.face.adapter;

import android.content.Context;

import org.ifaa.android.manager.face.IFAAFaceManager;

/**
 * Finds the phone's face recogniser.
 */
public class IFAAManagerFactoryAdapter {
    public static IFAAFaceManager getIFAAFaceManager(Context context) {
        // The context argument is not read.
        return IFAAFaceManager.getInstance();
    }
}
