package com.zenletra.sdk.authenticatorservice.common.ta;

/**
 * Command ids of the IFAA trusted application.
 */
public class TACommands {
    /**
     * Values must match the command ids the TA expects; renumbering one sends a different command.
     */
    public static final int COMMAND_REG = 1;
    public static final int COMMAND_AUTH = 2;
    public static final int COMMAND_DEREG = 3;
    public static final int COMMAND_GETDEVICEID = 4;
    public static final int COMMAND_GET_TA_VERSION = 5;
    public static final int COMMAND_GET_USERSTATUS = 6;
}
