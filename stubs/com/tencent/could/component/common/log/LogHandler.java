package com.tencent.could.component.common.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the face-liveness SDK's log writer: on FileLogger's thread it appends each entry
 * (what = 1) as one line to a file per day in the configured directory, then returns the entry
 * to LogMessagePool.
 */
public class LogHandler extends Handler {

    private final LogConfig config;

    public LogHandler(Looper looper, LogConfig config, Context context) {
        super(looper);
        this.config = config;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1 || !(msg.obj instanceof LogMessage)) {
            return;
        }
        LogMessage entry = (LogMessage) msg.obj;
        if (config.logDirectory != null) {
            File dir = new File(config.logDirectory);
            dir.mkdirs();
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(entry.time));
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(entry.time));
            try (Writer out = new FileWriter(new File(dir, "log_" + day + ".txt"), true)) {
                out.write(time + " " + entry.level + " " + entry.processThreadId + " " + entry.packageName
                        + " " + entry.tag + ": " + entry.msg + "\n");
            } catch (IOException ignored) {
                // a log line that cannot be written is dropped
            }
        }
        synchronized (LogMessagePool.class) {
            LogMessagePool.Holder.INSTANCE.pool.release(entry);
        }
    }
}
