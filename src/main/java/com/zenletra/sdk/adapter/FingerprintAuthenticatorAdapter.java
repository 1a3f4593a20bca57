/*
 * Serves IFAA operations for fingerprints by handing each request to FingerpirntTaskManager, so
 * the deprecated doRegister, doAuthenticate and doDeregister hooks stay empty. The constructor
 * chooses the manager facade (system or compat) and gets the fingerprint manager; init does no
 * setup. The facade provides the device ID, user status, model and enrollment screen, while the
 * fingerprint manager covers hardware, enrollment and cancel. process, getDeviceId and
 * checkUserStatus are synchronized on the instance.
 */
package com.zenletra.sdk.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.zenletra.sdk.auth.AbstractAuthenticator;
import com.zenletra.sdk.auth.AuthInfo;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerCompat;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerFacade;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerSystem;
import com.zenletra.sdk.authenticatorservice.compat.manager.EtasKeystore;
import com.zenletra.sdk.authenticatorservice.fingerprint.manager.IFAAFingerprintManagerAdapter;
import com.zenletra.sdk.authenticatorservice.fingerprint.task.FingerpirntTaskManager;
import com.zenletra.sdk.util.CommonUtils;

/**
 * 指纹业务处理
 */
public class FingerprintAuthenticatorAdapter extends AbstractAuthenticator {
    public static final String THREADNAME = "fp_auth_thread";
    /**
     * Starts empty so the first getDeviceId call fetches the ID; a blank or null result is fetched
     * again on the next call.
     */
    private String mCachedDeviceId = "";
    /**
     * Authenticator type 1 is stamped on every processed message, reported in AuthInfo and passed
     * to startBIOManager.
     */
    private static final int TYPE = 1;
    private IFAAManagerFacade mIfaaManagerFacade;
    private IFAAFingerprintManagerAdapter mFingerprintManager;

    /**
     * 指纹验证实现
     *
     * @param context
     */
    public FingerprintAuthenticatorAdapter(Context context) {
        this(context, true);
    }

    /**
     * true selects IFAAManagerSystem and false IFAAManagerCompat; the one-argument constructor
     * always passes true.
     */
    public FingerprintAuthenticatorAdapter(Context context, boolean useSysAdapter) {
        this.context = context.getApplicationContext();
        if (useSysAdapter) {
            mIfaaManagerFacade = IFAAManagerSystem.getInstance(context);
        } else {
            mIfaaManagerFacade = IFAAManagerCompat.getInstance(context);
        }
        mFingerprintManager = IFAAFingerprintManagerAdapter.getInstance(context);
        AuthenticatorLOG.debug(THREADNAME, "IFAAManager FingerprintAuthenticatorAdapter construct");
    }

    @Override
    public int init(Context context) {
        // All setup happens in the constructor, so init just reports 0.
        return 0;
    }

    @Override
    public boolean isSupported() {
        boolean isSupported = false;
        try {
            // Without a fingerprint manager or detected hardware the answer is false; an exception
            // during the check also counts as unsupported.
            if (mFingerprintManager == null || !mFingerprintManager.isHardwareDetected()) {
                return false;
            }
        } catch (Exception e) {
            AuthenticatorLOG.error(e);
            return false;
        }
        // The compat facade also requires EtasKeystore support. With the system facade, detected
        // hardware is enough.
        if (mIfaaManagerFacade instanceof IFAAManagerCompat) {
            isSupported = EtasKeystore.isSupport();
        } else {
            isSupported = true;
        }
        return isSupported;
    }

    @Override
    public synchronized void process(final AuthenticatorMessage message, final AuthenticatorCallback authenticatorCallback) {
        // The type is set before packing, so KEY_AUTHENTICATOR_TYPE always carries 1. The call
        // returns after queueing the task, and the result comes later through the callback.
        message.setAuthenticatorType(TYPE);
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_OPERATIONT_TYPE", message.getType());
        bundle.putString("KEY_MESSAGE", message.getData());
        bundle.putInt("KEY_AUTHENTICATOR_TYPE", message.getAuthenticatorType());
        bundle.putString("KEY_EXTRA_PARAMS", message.getExtraParams());
        bundle.putInt("KEY_VERSION", message.getVersion());
        FingerpirntTaskManager.getInstance().runAsyncMessage(context, bundle, authenticatorCallback);
    }

    @Override
    public synchronized String getDeviceId() {
        if (CommonUtils.isBlank(mCachedDeviceId)) {
            mCachedDeviceId = getDeviceIdInternal();
        }
        return mCachedDeviceId;
    }

    private String getDeviceIdInternal() {
        String deviceId = null;
        if (null != mIfaaManagerFacade) {
            deviceId = mIfaaManagerFacade.getDeviceID();
        }
        return deviceId;
    }

    @Override
    public void cancel() {
        if (mFingerprintManager != null) {
            try {
                // Exceptions from cancel are swallowed, so cancelling never throws to the caller;
                // cancel(Context) behaves the same and ignores its argument.
                mFingerprintManager.cancel();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void cancel(Context context) {
        if (mFingerprintManager != null) {
            try {
                mFingerprintManager.cancel();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public AuthInfo getAuthInfo() {
        return new AuthInfo(TYPE, 100, 2, 20, Build.MODEL, mIfaaManagerFacade != null ? mIfaaManagerFacade.getDeviceModel() : "");
    }

    @Override
    public synchronized int checkUserStatus(String token) {
        // Logs the token and measures how long the lookup takes in milliseconds.
        AuthenticatorLOG.debug(THREADNAME, "ifaa checkUserStatus enter [token:" + token + "]");
        long ts = System.currentTimeMillis();
        int status = checkUserStatusInternal(token);
        long tmCost = (System.currentTimeMillis() - ts);
        AuthenticatorLOG.debug(THREADNAME, "ifaa checkUserStatus exit [status:" + status + "] [timecost:" + tmCost + "]");
        return status;
    }

    @Override
    public int getEnabled() {
        // Fixed at 0, and getIDList is always empty; hasEnrolled asks the fingerprint manager
        // instead of using these.
        return 0;
    }

    @Override
    public int[] getIDList() {
        return new int[0];
    }

    private int checkUserStatusInternal(String token) {
        // A blank token or a missing facade returns 2 without querying the manager.
        if (!CommonUtils.isBlank(token) && mIfaaManagerFacade != null) {
            return mIfaaManagerFacade.getUserStatus(token);
        }
        AuthenticatorLOG.info(THREADNAME, "ifaa checkUserStatus token null");
        return 2;
    }

    @Override
    public boolean hasEnrolled() {
        if (mFingerprintManager != null) {
            return mFingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }

    @Override
    public void startSystemEnrollManger() {
        // Not null-checked; both constructor branches assign the facade.
        mIfaaManagerFacade.startBIOManager(TYPE);
    }

    @Deprecated
    @Override
    protected void doRegister(AuthenticatorMessage message, AuthenticatorCallback authenticatorCallback) {

    }

    @Deprecated
    @Override
    protected void doAuthenticate(AuthenticatorMessage message, AuthenticatorCallback authenticatorCallback) {

    }

    @Deprecated
    @Override
    protected void doDeregister(AuthenticatorMessage message, AuthenticatorCallback authenticatorCallback) {

    }

}
