package com.valmeza.etas.callback;

import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.model.json.IfaaServerResponse;

/**
 * Outcome of a registration-status query: the parsed server reply, or an error code and text.
 */
public interface IfaaStatusCallback {
    void onOK(IfaaServerResponse ifaaServerResponse);

    void onError(IfaaCommon.IFAAErrorCodeEnum errorCode, String errorMsg);
}
