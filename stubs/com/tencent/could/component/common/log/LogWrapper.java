package com.tencent.could.component.common.log;

/**
 * Stand-in for the face-liveness SDK's logger holder, read by DebugLogger.
 */
public class LogWrapper {
    public FileLogger fileLogger;
}
