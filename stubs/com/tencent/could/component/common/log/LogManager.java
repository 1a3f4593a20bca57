package com.tencent.could.component.common.log;

/**
 * Stand-in for the face-liveness SDK's log switch: the host sets the logger and turns it on.
 */
public class LogManager {
    public static LogWrapper logger;
    public static boolean isEnabled;
}
