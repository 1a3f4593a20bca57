package com.zenletra.sdk.authenticatorservice.compat.constants;

public class SecureLevel {

    /**
     * Where the keys that sign the TA's responses are kept.
     */
    public enum IFAA_SECURE_LEVEL {
        /**
         * The only level; its value 1 differs from its ordinal 0.
         */
        SECURITY_LEVEL_KEYSTORE_PER_DEVICE(1);

        private final int value;

        IFAA_SECURE_LEVEL(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
