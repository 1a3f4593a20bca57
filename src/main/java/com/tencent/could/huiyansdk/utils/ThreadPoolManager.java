/*
 * Provides one shared thread pool for background tasks. A SynchronousQueue hands each task
 * straight to a thread, so a new thread starts whenever all existing ones are busy, up to 64.
 * Beyond that limit, the submitting thread runs the task itself. Threads above the core eight end
 * after 60 idle seconds.
 */
package com.tencent.could.huiyansdk.utils;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    public ThreadPoolExecutor mExecutor;

    public static final class Holder {
        public static final ThreadPoolManager instance = new ThreadPoolManager();
    }

    public ThreadPoolManager() {
        initExecutor();
    }

    public final void initExecutor() {
      // 核心线程数，线程池中始终保留的线程数量
      final int corePoolSize = 8;
      // 线程池中允许的最大线程数
      final int maxPoolSize = 64;
      // 线程空闲后的存活时长
      final int keepAliveTime = 60;
      // 线程池已满时由调用线程执行任务
      ThreadPoolExecutor.CallerRunsPolicy handler =
          new ThreadPoolExecutor.CallerRunsPolicy();
      mExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime,
          TimeUnit.SECONDS, new SynchronousQueue<>(), handler);
    }

    public void execute(Runnable command) {
        // After shutdown, the task is dropped with a log entry instead of reaching the executor's
        // rejection handling.
        if (!mExecutor.isShutdown()) {
            mExecutor.execute(command);
        } else {
            DebugLogger.Holder.instance.error("ThreadPoolUtil", "Thread Pool is ready shutdown!");
        }
    }

}
