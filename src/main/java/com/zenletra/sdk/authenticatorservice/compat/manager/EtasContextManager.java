package com.zenletra.sdk.authenticatorservice.compat.manager;

import android.content.Context;

/**
 * Process-wide holder of the application context, for key store work that needs one.
 */
public class EtasContextManager {
    private static EtasContextManager sInstance;
    private Context context;

    private EtasContextManager() {
    }

    /**
     * synchronized so two first callers share one instance.
     */
    public synchronized static EtasContextManager getInstance() {
        if (sInstance == null) {
            sInstance = new EtasContextManager();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        if (context != null && context.getApplicationContext() != null) {
            // Falls back to the given context when it has no application context.
            context = context.getApplicationContext();
        }
        // A null context is stored as given and clears the holder.
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
