/*
 * Routes log messages to a LogHandler running on its own HandlerThread. The constructor records
 * the process id and package name. It then calls init, which starts the thread, builds the handler
 * from the config and context, and schedules removal of expired files from the log directory on
 * the shared ThreadPoolManager executor. log filters by the config's enabled flag and minimum
 * level and optionally echoes to logcat. It then takes a LogMessage from the shared pool or
 * creates one, stamps it with caller details, and posts it to the handler as message 1.
 */
package com.tencent.could.component.common.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.could.huiyansdk.utils.ObjectPool;
import com.tencent.could.huiyansdk.utils.PermissionChecker;
import com.tencent.could.huiyansdk.utils.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class FileLogger {

    public int processId; // 进程id
    public String packageName; // 所属包名
    public HandlerThread logThread;
    // 统一使用弱引用的Context
    public WeakReference<Context> contextRef;
    public LogConfig config;
    public LogHandler logHandler;

    public FileLogger(Context context, LogConfig config) {
        this.config = config;
        processId = android.os.Process.myPid();
        packageName = context.getPackageName();
        contextRef = new WeakReference<>(context);
        init(context);
    }


    /**
     * 清除过期的日志文件
     *
     * @param logDir 要删除的目录
     */
    private void cleanOldFiles(final String logDir) {
        if (contextRef == null) return;
        // 无文件读写权限，直接返回
        if (!PermissionChecker.hasPermissions(contextRef.get(), PermissionChecker.storagePermissions)) {
            return;
        }
        if (TextUtils.isEmpty(logDir)) {
            return;
        }

        // listFiles returns null when the path is not a directory or cannot be read, which ends
        // the cleanup.
        File[] files = new File(logDir).listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File f : files) {
            // Subdirectories are skipped, not searched.
            if (f.isDirectory()) continue;
            // 判断文件是否是符合时间要求的日志文件
            try {
                // expireTime is in milliseconds here; with 86400000, a file last modified 25 hours
                // ago is deleted and one modified 23 hours ago is kept.
                if (f.lastModified() < System.currentTimeMillis() - config.expireTime) {
                    if (!f.delete()) {
                        String msg = "delete file error : path " + f.getCanonicalPath();
                    }
                }
            } catch (IOException e) {
                String msg = "readAnCheckLocalFile error : " + e.getMessage();
            }
        }
    }

    /**
     * If the shared executor has been shut down, the cleanup is skipped without notice.
     */
    public final void cleanDirectoryAsync(final String logDir) {
        ThreadPoolManager threadPoolManager = ThreadPoolManager.Holder.instance;
        Runnable task = () -> this.cleanOldFiles(logDir);
        if (!threadPoolManager.mExecutor.isShutdown()) {
            threadPoolManager.mExecutor.execute(task);
        }
    }

    /**
     * Each call starts a new HandlerThread and replaces logHandler; the constructor already calls
     * it once.
     */
    public void init(Context context) {
        // 启动logThread和handler
        logThread = new HandlerThread("FileLogThread");
        logThread.start();
        // The handler runs on logThread's looper, so messages posted by log are processed one at a
        // time in posting order on that thread.
        logHandler = new LogHandler(logThread.getLooper(), this.config, context);
        cleanDirectoryAsync(this.config.logDirectory);
    }

    public void log(int logLevel, String tag, final String msg) {

        // 不发日志
        if (!config.enabled) return;

        // 日志级别低于设置的级别则不记录
        if (logLevel < config.level) {
            // Levels are the android.util.Log constants, VERBOSE 2 up to ASSERT 7; with level WARN
            // (5), DEBUG (3) messages are dropped here.
            return;
        }

        // In debug mode each level is echoed to logcat at its own priority.
        if (config.debug) {
            // ASSERT goes through Log.wtf instead, and an unknown level is echoed as an error; in
            // every case the message is still queued below.
            switch (logLevel) {
                case Log.VERBOSE:
                case Log.DEBUG:
                case Log.INFO:
                case Log.WARN:
                case Log.ERROR:
                    Log.println(logLevel, tag, msg);
                    break;
                case Log.ASSERT:
                    Log.wtf(tag, msg);
                    break;
                default:
                    Log.e(tag, "do not know logLevel ！ msg: " + msg);
                    break;
            }
        }

        // 从对象池中取出可复用的日志对象
        LogMessagePool messagePool = LogMessagePool.Holder.INSTANCE;
        LogMessage logMessage;
        // Pops the last element under the LogMessagePool class lock: with size 3, items[2] is
        // taken, its slot nulled and size set to 2. The nulled slot means the pool keeps no
        // reference to a message now in use.
        synchronized (LogMessagePool.class) {
            ObjectPool pool = messagePool.pool;
            Object pooled = null;
            int size = pool.size;
            if (size > 0) {
                int last = size - 1;
                Object[] elements = pool.items;
                pooled = elements[last];
                elements[last] = null;
                pool.size = last;
            }
            logMessage = (LogMessage) pooled;
        }
        // An empty pool yields null and a new LogMessage; a reused one has its time reset to now
        // along with level, tag and msg.
        if (logMessage == null) {
            logMessage = new LogMessage(logLevel, tag, msg);
        } else {
            logMessage.time = System.currentTimeMillis();
            logMessage.level = logLevel;
            logMessage.tag = tag;
            logMessage.msg = msg;
        }
        long threadId = Thread.currentThread().getId();
        // Identifies the calling thread, not logThread: process 1234 on thread 2 gives "1234-2".
        logMessage.processThreadId = processId + "-" + threadId;
        logMessage.packageName = packageName;

        Handler handler = logHandler;
        // Without a handler the message is dropped.
        if (handler == null) return;
        Message message = handler.obtainMessage();
        message.what = 1;
        message.obj = logMessage;
        handler.sendMessage(message);
    }


}
