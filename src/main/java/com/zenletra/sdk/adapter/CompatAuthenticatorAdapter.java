/*
 * Adapts the SDK's abstract authenticator to a PIN or gesture factor kept on the device. Register,
 * authenticate and deregister each first pass the request type, the data and the caller's callback
 * to AuthManager, and stop at once if it returns false. Registration and authentication then open
 * the PIN or gesture screen for the request's user and transaction type. Deregistration extracts a
 * user token from the request data and deletes the stored password data for it. Device identity,
 * model and user status come from IFAAManagerFacade, while the cancel and system-enrollment hooks
 * only log an error.
 */
package com.zenletra.sdk.adapter;

import android.content.Context;
import android.util.Base64;

import com.valmeza.etas.IfaaBaseInfo;
import com.google.gson.Gson;
import com.zenletra.sdk.auth.AbstractAuthenticator;
import com.zenletra.sdk.auth.AuthInfo;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerCompat;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerFacade;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.BaseRequestParam;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.EtasKeystore;
import com.zenletra.sdk.authenticatorservice.compat.manager.PwdHandleManager;
import com.zenletra.sdk.authenticatorservice.pin.manager.GestureViewManager;
import com.zenletra.sdk.authenticatorservice.pin.manager.PinViewManager;
import com.zenletra.sdk.util.DeviceUtils;
import com.zenletra.sdk.util.StringUtils;

import org.ifaa.ifaf.message.IFAFMessage;

public class CompatAuthenticatorAdapter extends AbstractAuthenticator {

    private static final String TAG = "compatAuthAdapter";
    private IFAAManagerFacade mIfaaManagerFacade;
    private AuthManager mIfaaAuthManager;
    /**
     * Empty until the first getDeviceId call fills it.
     */
    private String mCachedDeviceId = "";
    /**
     * Passed through unchanged as the first value of getAuthInfo.
     */
    private int mAuthType;

    public CompatAuthenticatorAdapter(Context context, int authType) {
        // Keeps the application context in the inherited field, which is what the view managers
        // and PwdHandleManager later receive; the managers below are fetched with the caller's
        // context.
        this.context = context.getApplicationContext();
        this.mAuthType = authType;
        this.mIfaaManagerFacade = IFAAManagerCompat.getInstance(context);
        this.mIfaaAuthManager = AuthManager.getInstance(context);
        AuthenticatorLOG.info(TAG, "IFAAManager CompatAuthenticatorAdapter launching");
    }

    @Override
    public int getEnabled() {
        // Fixed value; like init, hasEnrolled and getIDList, it consults neither manager.
        return 0;
    }

    @Override
    public boolean hasEnrolled() {
        return true;
    }

    @Override
    public int init(Context context) {
        return 0;
    }

    @Override
    public int[] getIDList() {
        return new int[0];
    }

    @Override
    @Deprecated
    protected void doRegister(AuthenticatorMessage registerRequest, AuthenticatorCallback authenticatorCallback) {
        // On false the method returns without opening any screen.
        boolean result = this.mIfaaAuthManager.registerCallback(
                registerRequest.getType(), registerRequest.getData(), authenticatorCallback);

        if (!result) {
            return;
        }
        String userId = registerRequest.getUserId();
        String transType = registerRequest.getTransType();

        // Both strings must be non-empty; otherwise, or for an auth type other than PIN or
        // gesture, the callback stays registered but no screen opens.
        if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(transType)) {
            if (registerRequest.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN) {
                PinViewManager.getInstance(context).startRegister(userId, transType);
            } else if (registerRequest.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_GESTURE) {
                // Passes true here and false from doAuthenticate, which is the only difference
                // between the two gesture calls.
                GestureViewManager.getInstance(context).startGestureLock(userId, transType, true);
            }
        }
    }

    @Override
    @Deprecated
    protected void doAuthenticate(AuthenticatorMessage authenticateRequest, AuthenticatorCallback authenticatorCallback) {
        // Same gate as doRegister; only the PIN method called and the gesture flag differ.
        boolean result = this.mIfaaAuthManager.registerCallback(
                authenticateRequest.getType(), authenticateRequest.getData(), authenticatorCallback);
        if (!result) {
            return;
        }
        String userId = authenticateRequest.getUserId();
        String transType = authenticateRequest.getTransType();

        if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(transType)) {
            if (authenticateRequest.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN) {
                PinViewManager.getInstance(context).startAuthenticate(userId, transType);
            } else if (authenticateRequest.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_GESTURE) {
                GestureViewManager.getInstance(context).startGestureLock(userId, transType, false);
            }
        }
    }

    @Override
    public void cancel() {
        AuthenticatorLOG.error(TAG, "CompatAuthenticatorAdapter is not support cancel() func");
    }

    @Override
    @Deprecated
    protected void doDeregister(AuthenticatorMessage deRegisterRequest, AuthenticatorCallback authenticatorCallback) {
        boolean result = this.mIfaaAuthManager.registerCallback(deRegisterRequest.getType(), deRegisterRequest.getData(), authenticatorCallback);
        if (!result) return;
        // Null if parsing threw AuthenticatorException and empty if the token was missing; both
        // cases skip the deletion and doUnRegister.
        String userToken = getUserToken(deRegisterRequest.getData());
        if (StringUtils.isNotEmpty(userToken)) {
            PwdHandleManager pwdHandleManager = new PwdHandleManager(context, userToken.getBytes());
            // 删除密码因子信息
            pwdHandleManager.removedPasswordHandle();
            // Runs only after the stored password data for this token has been removed.
            mIfaaAuthManager.doUnRegister();
        }
    }

    @Override
    public void cancel(Context context) {
        AuthenticatorLOG.error(TAG, "CompatAuthenticatorAdapter is not support cancel(context) func");
    }

    @Override
    public void startSystemEnrollManger() {
        AuthenticatorLOG.error(TAG, "CompatAuthenticatorAdapter is not support startSystemEnrollManger() func");
    }

    @Override
    public boolean isSupported() {
        // Requires both the AuthManager instance and keystore support reported by EtasKeystore.
        if (mIfaaAuthManager == null)
            return false;
        if (!EtasKeystore.isSupport()) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized String getDeviceId() {
        // The blank check covers both the initial empty value and a blank answer from the facade,
        // so a blank ID is requested again on the next call rather than kept; synchronized stops
        // two threads from fetching at once.
        if (StringUtils.isBlank(mCachedDeviceId)) {
            mCachedDeviceId = mIfaaManagerFacade.getDeviceID();
        }
        return mCachedDeviceId;
    }

    @Override
    public AuthInfo getAuthInfo() {
        // The three numbers are fixed constants; the second model string falls back to DeviceUtils
        // when there is no facade.
        return new AuthInfo(mAuthType, 100, 2, 20,
                DeviceUtils.getDeviceModel(),
                mIfaaManagerFacade != null ? mIfaaManagerFacade.getDeviceModel() : DeviceUtils.getDeviceModel());
    }

    @Override
    public synchronized int checkUserStatus(String token) {
        // Synchronized on this adapter, as getDeviceId is, so the two never run at the same time.
        return mIfaaManagerFacade.getUserStatus(token);
    }

    /**
     * Recovers the token by parsing the JSON as IFAFMessage, URL-safe Base64-decoding the identify
     * data of its signed data, parsing those bytes as BaseRequestParam and reading its token. Only
     * AuthenticatorException is caught; Gson parse errors or an IllegalArgumentException from
     * Base64 reach the caller.
     */
    private String getUserToken(String request) {
        String userToken = null;
        try {
            Gson g = new Gson();
            IFAFMessage message = g.fromJson(request, IFAFMessage.class);
            byte[] plain = Base64.decode(message.getSignedData().getIdentifyData(), Base64.URL_SAFE);
            BaseRequestParam requestParam = new BaseRequestParam(plain);
            userToken = new String(requestParam.getToken());
            if (StringUtils.isEmpty(userToken)) {
                // Reports error 101 but still returns the empty string, which doDeregister treats
                // like a missing token.
                mIfaaAuthManager.doError(101, "token is missing");
            }
        } catch (AuthenticatorException e) {
            AuthenticatorLOG.error(TAG, e.getMessage());
            // On this failure the message goes to AuthManager with code 101, and null is returned.
            mIfaaAuthManager.doError(101, e.getMessage());
        }
        return userToken;
    }
}
