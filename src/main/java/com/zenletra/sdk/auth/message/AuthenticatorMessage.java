package com.zenletra.sdk.auth.message;

import com.valmeza.etas.IfaaBaseInfo;

/**
 * A request to an authenticator: type 2 register, 3 authenticate, 4 deregister; data is the IFAF
 * message of the server. PIN and gesture also need the user, transaction type and auth type.
 */
public class AuthenticatorMessage {
    /**
     * type and version are fixed at construction; the other fields stay null or 0 until their
     * setters run.
     */
    private final int type;
    private final int version;
    private String data;
    private String userId;
    private String transType;
    /**
     * Null until setAuthType is called; the class comment says which request kinds need it.
     */
    private IfaaBaseInfo.IFAAAuthTypeEnum authType;
    /**
     * Defaults to 0 when never set.
     */
    private int authenticatorType;
    private String extraParams;

    public AuthenticatorMessage(int type, int version) {
        this.type = type;
        this.version = version;
    }

    public int getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public IfaaBaseInfo.IFAAAuthTypeEnum getAuthType() {
        return authType;
    }

    public void setAuthType(IfaaBaseInfo.IFAAAuthTypeEnum authType) {
        this.authType = authType;
    }

    public int getAuthenticatorType() {
        return authenticatorType;
    }

    public void setAuthenticatorType(int authenticatorType) {
        this.authenticatorType = authenticatorType;
    }

    public String getExtraParams() {
        return extraParams;
    }
}
