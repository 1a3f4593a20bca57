/*
 * Gathers Android helpers: a device id lookup, a runtime permission request for camera and
 * storage, toasts, the app version name, and a containerId list kept in SpUtil preferences. The
 * list is read with getStringList and rewritten in full with setStringList by saveContainerId and
 * removeContainerId. All three containerId methods share that one stored array under
 * CommonValue.SP_KEY_CONTAINER_ID.
 */
package com.alderel.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommonUtil {
    public static String getDeviceId(Context mContext) {
        // Reads the ANDROID_ID setting through the content resolver of the given context.
        return Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns false only when camera, read storage and write storage are all granted. Otherwise it
     * returns true, either after requesting them with request code 1, whose outcome arrives later
     * in the activity's permission callback, or, below Android 6.0, after showing the version
     * dialog.
     */
    public static boolean permissionGet(Activity mContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSION = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };

            if (mContext.checkSelfPermission(PERMISSION[0]) == PackageManager.PERMISSION_GRANTED
                    && mContext.checkSelfPermission(PERMISSION[1]) == PackageManager.PERMISSION_GRANTED
                    && mContext.checkSelfPermission(PERMISSION[2]) == PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                ActivityCompat.requestPermissions(mContext, PERMISSION, 1);
                return true;
            }
        } else {
            CommonUtil.showVersionDialog(mContext);
            return true;
        }
    }

    /**
     * An empty array, as a cancelled permission request gives, counts as not granted.
     */
    public static boolean hasAllPermissionGranted(int[] grantResults) {
        // Any single denied entry makes the whole result false.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }

    private static void showVersionDialog(Activity mContext) {
        AlertDialog.Builder builder   = new AlertDialog.Builder(mContext);
        builder.setMessage("您的终端系统版本过低，请使用Android6.0及以上版本，谢谢！");
        // Because the dialog is not cancelable, only the button closes it.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showToast(Context context, String text, int durance) {
        // The toast is created with null text and then given its text through setText; durance is
        // passed as the toast duration.
        Toast toast = Toast.makeText(context, null, durance);
        toast.setText(text);
        toast.show();
    }

    public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        toast.setText(text);
        toast.show();
    }

    public static String getVerName(Context context){
        // 获取packagemanager的实例
        String verName = "";
        // If the package lookup fails, the stack trace is printed and an empty string is returned.
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return verName;
    }

    /**
     * 保存containerId
     * @param containerId containerId
     */
    public static void saveContainerId(Context context, String containerId) {
        // A null stored array is treated as empty. The new id is appended without a duplicate
        // check, so the same id can appear more than once.
        String[] ids = SpUtil.getInstance(context).getStringList(CommonValue.SP_KEY_CONTAINER_ID);
        List<String> idLists = new ArrayList<>();

        if (ids != null) {
            Collections.addAll(idLists, ids);
        }

        idLists.add(containerId);
        String[] strs = idLists.toArray(new String[idLists.size()]);
        SpUtil.getInstance(context).setStringList(CommonValue.SP_KEY_CONTAINER_ID, strs);
    }

    public static void removeContainerId(Context context, String containerId) {
        String[] ids = SpUtil.getInstance(context).getStringList(CommonValue.SP_KEY_CONTAINER_ID);
        // When nothing is stored, nothing is written back.
        if (ids != null && ids.length > 0) {
            List<String> idLists = new ArrayList<>();
            Collections.addAll(idLists, ids);
            // Walking from the end keeps indices valid while removing, and every matching entry is
            // removed, not just the first.
            for (int i = idLists.size() - 1; i >=0; i--) {
                if (idLists.get(i).equals(containerId)) {
                    idLists.remove(i);
                }
            }
            String[] strs = idLists.toArray(new String[idLists.size()]);
            SpUtil.getInstance(context).setStringList(CommonValue.SP_KEY_CONTAINER_ID, strs);
        }
    }

    /**
     * 获取containerId列表
     * @return List
     */
    public static List<String> getContainerIds(Context context) {
        String[] ids = SpUtil.getInstance(context).getStringList(CommonValue.SP_KEY_CONTAINER_ID);
        List<String> idLists = new ArrayList<>();
        // Always returns a new mutable list, empty when nothing is stored; changes to it are not
        // saved.
        if (ids != null && ids.length > 0) {
            Collections.addAll(idLists, ids);
        }
        return idLists;
    }
}
