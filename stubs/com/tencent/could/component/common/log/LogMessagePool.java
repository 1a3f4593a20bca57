package com.tencent.could.component.common.log;

import com.tencent.could.huiyansdk.utils.ObjectPool;

/**
 * Stand-in for the face-liveness SDK's pool of LogMessage objects; users lock LogMessagePool.class.
 */
public class LogMessagePool {
    public ObjectPool<LogMessage> pool = new ObjectPool<>(50, "LogMessagePool");

    public static final class Holder {
        public static final LogMessagePool INSTANCE = new LogMessagePool();
    }
}
