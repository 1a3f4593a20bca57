package com.valmeza.etas.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;

import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerCompat;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.EtasKeystore;
import com.zenletra.sdk.authenticatorservice.fingerprint.manager.IFAAFingerprintManagerAdapter;

import device.keystore.AndroidKeyStoreProvider;

import org.ifaa.server.IFAABizServer;
import org.ifaa.server.IFAAServerKeys;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

/** The host side of the IFAA tests: the phone the client runs on, as the platform would give it. */
public final class IfaaTestPhone {
    private IfaaTestPhone() {
    }

    /** A fresh phone: no IFAA managers yet, an empty keystore, and the app signed as the package manager reports it. */
    public static void reset(Application app) throws Exception {
        // These two classes name the field sInstance, while AuthManager uses sinstance.
        for (Class<?> c : new Class<?>[]{IFAAManagerCompat.class, IFAAFingerprintManagerAdapter.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(AuthManager.class, "sinstance", null);
        // Installs the provider, then empties it, so each test starts with no keys.
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.reset();
        // The package manager reports a certificate built over the server's public key as the
        // app's signature.
        byte[] apkCert = EtasKeystore.generateFackCertificate(null,
                IFAAServerKeys.getServerKeyPair().getPublic()).getEncoded();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature(apkCert)};
    }

    /** Starts the stand-in IFAA server and points the client's transport key at it. */
    public static IFAABizServer startServer() throws Exception {
        IFAABizServer server = new IFAABizServer();
        // The client's transport key uses this server's modulus, so a new server needs this call
        // again.
        EtasKeystore.setTransportModulus(server.getTransportModulus());
        return server;
    }

    /** The fingerprint sensor, with the permission granted and one finger enrolled. */
    public static ShadowFingerprintManager fingerprintSensor(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // One enrolled finger lets fingerprint registration proceed.
        sensor.setDefaultFingerprints(1);
        return sensor;
    }
}
