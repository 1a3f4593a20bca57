package com.valmeza.etas.model.json;

/**
 * The "ifaa" object of a request; unset fields are left out of the JSON.
 */
public class IfaaRequest {
    private String version;
    private String token;
    private String userid;
    private String deviceid;
    private String appid;
    /**
     * The boxed types let an unset value stay null, and the shared Gson then leaves it out of the
     * JSON.
     */
    private Integer authType;
    private String message;
    private Boolean supportTemplateUpdater;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public Integer getAuthType() {
        return authType;
    }

    /**
     * This takes an int, so once set, authType cannot go back to null and is always written.
     */
    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getSupportTemplateUpdater() {
        return supportTemplateUpdater;
    }

    public void setSupportTemplateUpdater(Boolean supportTemplateUpdater) {
        this.supportTemplateUpdater = supportTemplateUpdater;
    }
}
