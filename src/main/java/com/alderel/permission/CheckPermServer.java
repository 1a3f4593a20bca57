package com.alderel.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions. A missing permission is requested (request code 1); one the user refused
 * before is first explained in a dialog whose cancel button runs the caller's listener.
 */
public class CheckPermServer {
    public static final String[] PERMISSION_LAUNCH = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Callers match this code in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 1;
    private final DialogInterface.OnClickListener cancelListener;

    public CheckPermServer(Activity activity, DialogInterface.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * @return true when a permission is missing (a request or an explanation was started)
     */
    public boolean permissionSet(final Activity activity, String[] permissions) {
        final List<String> missing = new ArrayList<>();
        boolean refusedBefore = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                // A single permission the user refused before puts the whole missing batch behind
                // the explanation dialog.
                refusedBefore |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        // Only the missing permissions are requested.
        final String[] request = missing.toArray(new String[0]);
        if (refusedBefore) {
            // The dialog cannot be dismissed, so the user must choose. Cancel runs the caller's
            // listener and requests nothing.
            new AlertDialog.Builder(activity)
                    .setMessage("需要相机和存储权限才能继续")
                    .setCancelable(false)
                    .setNegativeButton("取消", cancelListener)
                    .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, request, REQUEST_CODE);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, request, REQUEST_CODE);
        }
        // True means the outcome comes later through the activity's permission result. False means
        // every permission is already granted.
        return true;
    }
}
