/*
 * Forwards tagged messages to the file logger of the shared LogManager. Messages are dropped
 * silently when this logger is disabled, when LogManager logging is off, or when no logger or file
 * logger exists. Both methods follow the same path and differ only in the Android log level they
 * pass.
 */
package com.tencent.could.huiyansdk.utils;

import android.util.Log;

import com.tencent.could.component.common.log.FileLogger;
import com.tencent.could.component.common.log.LogManager;
import com.tencent.could.component.common.log.LogWrapper;

/**
 * 自建log类
 */
public class DebugLogger {
  /**
   * Clearing this flag turns both info and error into no-ops for the shared instance.
   */
  public boolean enabled = true;

  public static final class Holder {
    public static final DebugLogger instance = new DebugLogger();
  }

  public void info(String tag, String msg) {
    if (!enabled) {
      return;
    }
    LogWrapper logger = LogManager.logger;
    if (logger != null && LogManager.isEnabled) {
      FileLogger fileLogger = logger.fileLogger;
      if (fileLogger != null) {
        // The debug level is used for info output.
        fileLogger.log(Log.DEBUG, tag, msg);
      }
    }
  }

  public void error(String tag, String msg) {
    if (!enabled) {
      return;
    }
    LogWrapper logger = LogManager.logger;
    if (logger != null && LogManager.isEnabled) {
      FileLogger fileLogger = logger.fileLogger;
      if (fileLogger != null) {
        fileLogger.log(Log.ERROR, tag, msg);
      }
    }
  }

}
