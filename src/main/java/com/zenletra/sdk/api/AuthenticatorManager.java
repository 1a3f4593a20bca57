package com.zenletra.sdk.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.zenletra.sdk.adapter.CompatAuthenticatorAdapter;
import com.zenletra.sdk.adapter.FaceAuthenticatorAdapter;
import com.zenletra.sdk.adapter.FingerprintAuthenticatorAdapter;
import com.zenletra.sdk.auth.IAuthenticator;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAFwFactory;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerCompat;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerFacade;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerSystem;
import com.zenletra.sdk.authenticatorservice.compat.manager.EtasContextManager;

/**
 * Entry of the authenticator SDK: builds the authenticator of an auth type (1 fingerprint, 4 face,
 * 0x80000000 PIN, 0x40000000 gesture).
 */
public class AuthenticatorManager {
    private static final int TYPE_FINGERPRINT = 1;
    private static final int TYPE_FACE = 4;
    /**
     * 0x80000000 sets only the sign bit, so as an int it is -2147483648. Compare types with ==,
     * never with < or >.
     */
    private static final int TYPE_PIN = 0x80000000;
    private static final int TYPE_GESTURE = 0x40000000;

    /**
     * @return the authenticator, or null for a type this SDK has none for
     */
    public static IAuthenticator create(Context context, int authType, String packageName) {
        if (authType == TYPE_PIN || authType == TYPE_GESTURE) {
            return new CompatAuthenticatorAdapter(context, authType);
        } else if (authType == TYPE_FINGERPRINT) {
            // The flag tells the adapter whether the system IFAA manager exists. Its absence does
            // not stop creation.
            return new FingerprintAuthenticatorAdapter(context, IFAAFwFactory.getIFAAManager(context) != null);
        } else if (authType == TYPE_FACE) {
            // The face adapter must be initialised with the context before it is handed out.
            FaceAuthenticatorAdapter face = new FaceAuthenticatorAdapter();
            face.init(context);
            return face;
        }
        // Any other value gets null, including combinations such as 1|4, since only exact matches
        // are tested.
        return null;
    }

    public static boolean isSupportIFAA(Context context, int authType) {
        // Builds a full authenticator just to ask. An unknown type gives null, which reads as
        // unsupported; context must not be null.
        IAuthenticator authenticator = create(context, authType, context.getPackageName());
        return authenticator != null && authenticator.isSupported();
    }

    /**
     * Describes this device to the IFAA server.
     */
    public static String getAuthData(Context context, String secData) {
        // Uses the system IFAA manager when it exists, and the compat one otherwise.
        IFAAManagerFacade facade = IFAAFwFactory.getIFAAManager(context) != null
                ? IFAAManagerSystem.getInstance(context) : IFAAManagerCompat.getInstance(context);
        JsonObject authData = new JsonObject();
        authData.addProperty("deviceModel", facade.getDeviceModel());
        authData.addProperty("deviceId", facade.getDeviceID());
        // version is always "2.0", whichever manager answered.
        authData.addProperty("version", "2.0");
        authData.addProperty("packageName", context.getPackageName());
        authData.addProperty("secData", secData);
        return authData.toString();
    }

    /**
     * Binds the SDK to the application; no IFAA vendor service is bound here.
     */
    public static void aidlInit(Context context) {
        // Keeps the application context, not the caller's, so no Activity is held beyond its
        // lifetime.
        EtasContextManager.getInstance().setContext(context.getApplicationContext());
    }
}
