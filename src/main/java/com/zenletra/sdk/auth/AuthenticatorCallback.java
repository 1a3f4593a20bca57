package com.zenletra.sdk.auth;

import com.zenletra.sdk.auth.message.AuthenticatorResponse;

/**
 * Statuses (1 waiting, 2 inputting, 103 no match, 100 success, 113 timeout) while the user acts,
 * then one result (100 success with data; 101 error, 102 cancel, 103 fail, 113 timeout, 129 blocked).
 */
public interface AuthenticatorCallback {
    /**
     * May be called any number of times before onResult; 100, 103 and 113 here are statuses, not
     * the final result.
     */
    void onStatus(int status);

    void onResult(AuthenticatorResponse response);
}
