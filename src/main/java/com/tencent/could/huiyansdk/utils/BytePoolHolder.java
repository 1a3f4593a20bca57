/*
 * Keeps one process-wide pool of up to ten byte arrays, reached through the nested Holder class.
 */
package com.tencent.could.huiyansdk.utils;

/**
 * @Description Byte对象池类，静态内部类用于实现单例模式
 */
public class BytePoolHolder {
  public ObjectPool<byte[]> bytePool = new ObjectPool<>(10, "ChangeBytePool");

  public static final class Holder {
    public static final BytePoolHolder instance = new BytePoolHolder();
  }
}
