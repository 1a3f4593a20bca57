package org.ifaa.android.manager;

import android.content.Context;

/**
 * Stand-in for the IFAA framework of a phone's ROM (its manager class): the members the client
 * calls. No ROM factory exists here, so the client finds no framework and takes its compat path.
 */
public abstract class IFAAManager {
    /**
     * @return bit mask of the supported types: 1 fingerprint, 2 iris, 4 face, 8 hardware IC
     */
    public abstract int getSupportBIOTypes(Context context);

    public abstract int startBIOManager(Context context, int authType);

    public abstract String getDeviceModel();

    /**
     * Sends one request buffer to the framework's trusted application and returns its reply.
     */
    public abstract byte[] processCmd(Context context, byte[] param);
}
