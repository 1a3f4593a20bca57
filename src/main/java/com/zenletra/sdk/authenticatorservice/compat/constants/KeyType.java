package com.zenletra.sdk.authenticatorservice.compat.constants;

public enum KeyType {
    /**
     * ordinal() of KEY_ECDSA256 is 0 but its value is 1; read getValue.
     */
    KEY_ECDSA256(1),
    KEY_RSA2048(2);

    private final int value;

    KeyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
