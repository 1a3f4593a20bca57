package com.tencent.could.component.common.log;

/**
 * Stand-in for the face-liveness SDK's log entry, pooled by LogMessagePool.
 */
public class LogMessage {
    public long time;
    public int level;
    public String tag;
    public String msg;
    public String processThreadId;
    public String packageName;

    public LogMessage(int level, String tag, String msg) {
        this.time = System.currentTimeMillis();
        this.level = level;
        this.tag = tag;
        this.msg = msg;
    }
}
