/*
 * Static helper that checks Android runtime permissions, plus two fixed permission lists that
 * callers can pass to it.
 */
package com.tencent.could.huiyansdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 权限校验工具类
 */
public class PermissionChecker {

  public static final String[] appPermissions =
      new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.INTERNET, Manifest.permission.CAMERA};

  /**
   * 校验权限
   *
   */
  public static boolean hasPermissions(final Context context, String[] permissions) {
    // Stops at the first permission not granted; an empty array yields true.
    for (String perm : permissions) {
      if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }

    return true;
  }

  /**
   * Storage-only set covering read and write, unlike appPermissions, which also includes internet
   * and camera.
   */
  public static final String[] storagePermissions =
      new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
}
