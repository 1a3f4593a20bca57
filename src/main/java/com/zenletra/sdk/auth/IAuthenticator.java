package com.zenletra.sdk.auth;

import android.content.Context;

import com.zenletra.sdk.auth.message.AuthenticatorMessage;

/**
 * A local authenticator of one type (fingerprint, face, PIN, gesture): runs the register,
 * authenticate and deregister messages of the IFAA server and answers the device queries.
 */
public interface IAuthenticator {
    int init(Context context);

    boolean isSupported();

    /**
     * Reports through the callback: statuses while the user acts, then the result.
     */
    void process(AuthenticatorMessage message, AuthenticatorCallback callback);

    /**
     * Gives its answer as the returned string instead of through a callback.
     */
    String process(AuthenticatorMessage message);

    void cancel();

    void cancel(Context context);

    String getDeviceId();

    AuthInfo getAuthInfo();

    /**
     * @return 2 registered, 0 not registered, 1 or -1 deleted, other values an error
     */
    int checkUserStatus(String token);

    int getEnabled();

    int[] getIDList();

    boolean hasEnrolled();

    void startSystemEnrollManger();
}
