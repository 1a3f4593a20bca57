package com.valmeza.etas.callback;

import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.model.json.IfaaServerResponse;

/**
 * onStatus reports sensor states while the finger is in use. The other three methods report how
 * the authentication ended.
 */
public interface IfaaAuthenticationCallback {
    void onOK(IfaaServerResponse ifaaServerResponse);

    void onError(IfaaCommon.IFAAErrorCodeEnum errorCode, String errorMsg);

    void onStatus(IfaaCommon.AuthStatusCode statusCode);

    /**
     * The server no longer knows the finger used; ifaaMessage feeds ETASManager.ifaaTemplateUpdate.
     */
    void onTemplateMismatch(String ifaaMessage);
}
