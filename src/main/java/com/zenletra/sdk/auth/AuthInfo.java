package com.zenletra.sdk.auth;

/**
 * What an authenticator tells of itself (type, result code, protocol version, retry limit, phone
 * model); deviceModel, its IFAA AAID, is the part read.
 */
public class AuthInfo {
    private final String deviceModel;

    /**
     * Only the last argument, deviceModel, is kept; the other five are accepted and dropped.
     */
    public AuthInfo(int authType, int resultCode, int protocolVersion, int maxRetry, String phoneModel, String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceModel() {
        return deviceModel;
    }
}
