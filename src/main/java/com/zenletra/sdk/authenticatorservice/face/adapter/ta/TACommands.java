package com.zenletra.sdk.authenticatorservice.face.adapter.ta;

/**
 * Commands of the face trusted application: the same ids as the IFAA TA's.
 */
public class TACommands {
    /**
     * These are the common TA command ids, so face and fingerprint requests send the same numbers
     * to the TA.
     */
    public static final int COMMAND_REG = com.zenletra.sdk.authenticatorservice.common.ta.TACommands.COMMAND_REG;
    public static final int COMMAND_AUTH = com.zenletra.sdk.authenticatorservice.common.ta.TACommands.COMMAND_AUTH;
    public static final int COMMAND_DEREG = com.zenletra.sdk.authenticatorservice.common.ta.TACommands.COMMAND_DEREG;
}
