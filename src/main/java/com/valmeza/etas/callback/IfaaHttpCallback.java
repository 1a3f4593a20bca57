package com.valmeza.etas.callback;

import com.valmeza.etas.IfaaCommon;

/**
 * Receives the HTTP status and body of one request to the IFAA server.
 */
public interface IfaaHttpCallback {
    /**
     * ifaaProcess names the step the reply belongs to, so one callback can serve several steps.
     */
    void onCompeleted(int status, String info, IfaaCommon.IFAAProcess ifaaProcess);
}
