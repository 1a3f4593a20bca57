package com.tencent.could.component.common.log;

import android.util.Log;

/**
 * Stand-in for the face-liveness SDK's log settings, read by FileLogger.
 */
public class LogConfig {
    public boolean enabled = true;
    // lowest android.util.Log level written
    public int level = Log.VERBOSE;
    public boolean debug;
    // files not modified for this many ms are deleted
    public long expireTime = 86400000L;
    public String logDirectory;
}
