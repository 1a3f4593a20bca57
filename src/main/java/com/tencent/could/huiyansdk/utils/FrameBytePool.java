/*
 * Shared pool of up to twenty frame byte arrays, whose releases run under a class-wide lock.
 */
package com.tencent.could.huiyansdk.utils;

/**
 * @Description 用于存储帧数据的byte数组池类
 */
public class FrameBytePool {
  public ObjectPool<byte[]> framePool = new ObjectPool<>(20, "FrameCreatePool");

  public static final class Holder {
    public static final FrameBytePool instance = new FrameBytePool();
  }

  /**
   * Returns false once the pool already holds twenty arrays.
   */
  public boolean releaseBytes(byte[] data) {
    synchronized (FrameBytePool.class) {
      return framePool.release(data);
    }
  }
}
