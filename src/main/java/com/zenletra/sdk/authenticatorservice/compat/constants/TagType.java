package com.zenletra.sdk.authenticatorservice.compat.constants;

/**
 * Tags of the TA's TLV messages. Tags up to 0x8000 are directories (their value is a list of
 * TLVs), tags above 0x8000 are leaves.
 */
public enum TagType {
    /**
     * Directories run from 0x0001 to 0x000A; TAG_REG_REQUEST, for one, holds further TLVs.
     */
    TAG_REG_REQUEST(0x0001),
    TAG_REG_DATA(0x0002),
    TAG_REG_RESPONSE(0x0003),
    TAG_KRD(0x0004),
    TAG_AUTH_REQUEST(0x0005),
    TAG_AUTH_DATA(0x0006),
    TAG_AUTH_RESPONSE(0x0007),
    TAG_SIGNED_DATA(0x0008),
    TAG_DEREG_REQUEST(0x0009),
    TAG_DEREG_DATA(0x000A),

    /**
     * Leaves start at 0x8001, one above the directory limit 0x8000, so the high bit marks a leaf.
     */
    TAG_TOKEN(0x8001),
    TAG_CHALLENGE(0x8002),
    TAG_DEVICE_ID(0x8003),
    TAG_AUTH_VERSION(0x8004),
    TAG_REG_TYPE(0x8005),
    TAG_AUTH_TYPE(0x8006),
    TAG_REGINFO(0x8007),
    TAG_AUTHINFO(0x8008),
    TAG_LEVEL(0x8009),
    TAG_KEY_TYPE(0x800A),
    TAG_PUB_ALG_ENCODE(0x800B),
    TAG_PUBKEY(0x800C),
    TAG_SIGNATURE(0x800D),
    TAG_SIGN_ALGORITHM(0x800E),
    TAG_CERT_CHAIN(0x800F),
    TAG_CERT_ALG_ENCODE(0x8010);

    private final int value;

    TagType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
