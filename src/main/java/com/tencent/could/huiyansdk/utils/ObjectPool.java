/*
 * Fixed-capacity stack of reusable objects: acquire pops the most recently released object, and
 * release pushes one back or refuses it when full. Duplicates are detected by reference identity.
 * The pool does no locking itself, so callers that share it must synchronize, as FrameBytePool
 * does for release.
 */
package com.tencent.could.huiyansdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pools;

/**
 * 改自androidx.core.util.Pools 中的SimplePool
 */
public class ObjectPool<T> implements Pools.Pool<T> {

  public final Object[] items;
  /**
   * Count of filled slots: items[0..size-1] hold pooled objects and every later slot is null.
   */
  public int size;

  public ObjectPool(int maxSize, String poolName) {
    if (maxSize <= 0) {
      throw new IllegalArgumentException("The max pool size must be > 0");
    }
    items = new Object[maxSize];
  }

  @Nullable
  @Override
  public T acquire() {
    if (size > 0) {
      final int lastPooledIndex = size - 1;
      T instance = (T) items[lastPooledIndex];
      // Clearing the slot drops the pool's reference, so an object handed out is no longer held
      // here.
      items[lastPooledIndex] = null;
      size--;
      return instance;
    }
    return null;
  }

  @Override
  public boolean release(@NonNull T instance) {
    // Scans only the filled slots, e.g. with size 3 it compares against indices 0 to 2.
    if (isInPool(instance)) {
      throw new IllegalStateException("Already in the pool!");
    }
    if (size < items.length) {
      items[size] = instance;
      size++;
      return true;
    }
    return false;
  }

  private boolean isInPool(@NonNull T instance) {
    for (int i = 0; i < size; i++) {
      if (items[i] == instance) {
        return true;
      }
    }
    return false;
  }
}
