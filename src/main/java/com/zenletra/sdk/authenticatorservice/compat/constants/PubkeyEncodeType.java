package com.zenletra.sdk.authenticatorservice.compat.constants;

public enum PubkeyEncodeType {
    /**
     * The values 0x0100 and 0x0102 are 256 and 258, unlike the ordinals 0 and 1.
     */
    KEY_ENCODE_ALG_ECC_NISTP256R1_X962_RAW(0x0100),
    KEY_ENCODE_ALG_RSA_2048_PSS_RAW(0x0102);

    private final int value;

    PubkeyEncodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
