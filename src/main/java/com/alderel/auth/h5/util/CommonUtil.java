/*
 * Stateless Android helpers for the auth screens: a device identifier, runtime permission requests
 * for camera and storage, toasts, reading a media selection from a result Intent, and formatting
 * the current time. permissionGet asks for permissions with request code 1. The activity's
 * permission-result handler can then pass its grantResults to hasAllPermissionGranted.
 */
package com.alderel.auth.h5.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommonUtil {

    public static final String EXTRA_RESULT_SELECTION = "extra_result_media";

    public static String getDeviceId(Context mContext) {
        String androidId = Settings.System.getString(mContext.getContentResolver(), Settings.System.ANDROID_ID);
        // TextUtils.isEmpty is also true for null, so Build.SERIAL is used whenever no ANDROID_ID
        // string comes back.
        if (androidId == null || TextUtils.isEmpty(androidId)) {
            androidId = android.os.Build.SERIAL;
        }
        return androidId;
    }

    public static boolean permissionGet(Activity mContext) {
        // Returns true when a permission request was started, or when the version dialog was shown
        // below Android 6.0; false only when all three permissions are already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] PERMISSION = new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,

            };
            // Any one denied permission triggers a request for all three at once.
            if (mContext.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED || mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                    || mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // 开始提交请求权限
                ActivityCompat.requestPermissions(mContext, PERMISSION, 1);

                return true;
            }
        } else {
            // Below API 23 there are no runtime permissions to request; the user only sees a
            // notice that the system is too old.
            showVersionDialog(mContext);
            return true;
        }
        return false;
    }

    /**
     * An empty grantResults array yields true, since the loop finds no denial.
     */
    public static boolean hasAllPermissionGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private static void showVersionDialog(final Activity mContext){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("您的终端系统版本过低，请使用Android6.0及以上版本，谢谢！");
        // Not cancelable, so the dialog closes only through its positive button.
        builder.setCancelable(false);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * durance is passed straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String title, int durance) {
        Toast toast = Toast.makeText(context, null, durance);
        toast.setText(title);
        toast.show();
    }

    public static void showToast(Context context, String title) {
        Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        toast.setText(title);
        toast.show();
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        // Never returns null: a null Intent or a missing extra both give an empty list.
        if (data != null) {
            result = (List<LocalMedia>) data.getSerializableExtra(EXTRA_RESULT_SELECTION);
            if (result == null) {
                result = new ArrayList<>();
            }
        }
        return result;
    }

    /**
     * 按指定格式获取当前时间
     */
    public static String getCurrentTime(String format) {
        Date date = new Date();
        // A new formatter is built per call. An invalid pattern makes the SimpleDateFormat
        // constructor throw IllegalArgumentException, and the default locale decides the names of
        // months and days.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(date);
    }



}
