package com.valmeza.etas.testing;

import android.os.Debug;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/**
 * Makes Debug.stopMethodTracing() behave as on a device: with no trace running the runtime logs and
 * goes on, where Robolectric's ShadowDebug throws.
 */
@Implements(Debug.class)
public class ShadowDeviceDebug extends ShadowDebug {

    @Implementation
    protected static void stopMethodTracing() {
        // Any RuntimeException from the shadow is taken as "no trace running". The call then logs
        // a warning and returns normally.
        try {
            ShadowDebug.stopMethodTracing();
        } catch (RuntimeException notStarted) {
            Log.w("ShadowDeviceDebug", "Trace stop requested, but no trace currently running");
        }
    }
}
