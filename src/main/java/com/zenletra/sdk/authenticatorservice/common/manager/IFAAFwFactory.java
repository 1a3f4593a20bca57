package com.zenletra.sdk.authenticatorservice.common.manager;

import android.content.Context;

import org.ifaa.android.manager.IFAAManager;

/**
 * Finds the phone's IFAA framework (org.ifaa.android.manager.IFAAManagerFactory in the ROM).
 */
public class IFAAFwFactory {
    /**
     * Passed as the int argument of the ROM factory's getIFAAManager(Context, int).
     */
    private static final int IFAA_FRAMEWORK_VERSION = 2;

    /**
     * @return the framework's manager, or null on a phone without one
     */
    public static IFAAManager getIFAAManager(Context context) {
        try {
            // Looked up by reflection so the SDK still loads on phones whose ROM lacks the class.
            Class<?> factory = Class.forName("org.ifaa.android.manager.IFAAManagerFactory");
            return (IFAAManager) factory.getMethod("getIFAAManager", Context.class, int.class)
                    .invoke(null, context, IFAA_FRAMEWORK_VERSION);
        } catch (Throwable e) {
            // Any Throwable, linkage errors included, means no usable framework.
            return null;
        }
    }
}
