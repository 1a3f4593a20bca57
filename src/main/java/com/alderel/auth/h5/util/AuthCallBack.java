/*
 * Listener contract: one method receives an AuthResultBean as the authentication result.
 */
package com.alderel.auth.h5.util;

public interface AuthCallBack {

    void authResult(AuthResultBean resultBean);
}
