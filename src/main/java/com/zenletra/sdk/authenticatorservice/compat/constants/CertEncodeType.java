package com.zenletra.sdk.authenticatorservice.compat.constants;

public enum CertEncodeType {
    /**
     * Read getValue, not ordinal(): here the ordinal is 0 but the value is 1.
     */
    CERT_ENCODE_ALG_IFAA(1);

    private final int value;

    CertEncodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
