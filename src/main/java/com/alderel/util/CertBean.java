package com.alderel.util;

/**
 * One stored certificate pair with its container id and the user information saved with it.
 */
public class CertBean {
    /**
     * A plain holder: every field starts null, and the setters accept any value, null included,
     * without checks.
     */
    private String containerId;
    private String signCert;
    private String encryptCert;
    private String userInfo;

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getEncryptCert() {
        return encryptCert;
    }

    public void setEncryptCert(String encryptCert) {
        this.encryptCert = encryptCert;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
