package com.zenletra.sdk.authenticatorservice.compat.constants;

public enum SignAlgType {
    /**
     * The values 1 and 2 equal those of KeyType's ECDSA256 and RSA2048.
     */
    SIGN_ALG_ECDSA_SHA256_RAW(1),
    SIGN_ALG_RSA_SHA256_RAW(2);

    private final int value;

    SignAlgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
