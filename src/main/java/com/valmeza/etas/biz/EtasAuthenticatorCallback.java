package com.valmeza.etas.biz;

import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaCommon;

/**
 * Host callback of the host-driven flows: sensor states, then one result.
 */
public interface EtasAuthenticatorCallback {
    void onStatus(IfaaCommon.AuthStatusCode statusCode);

    /**
     * Read getMsg by getCode: data on SUCCESS, error text otherwise.
     */
    void onResult(EtasResult etasResult);
}
