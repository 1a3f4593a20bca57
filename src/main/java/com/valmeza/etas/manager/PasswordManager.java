/*
 * Keeps a per-user lock timestamp in the private SharedPreferences file passwordFailureRecord:
 * lock stores the current time, isLock reports whether that time is under a minute old, and unlock
 * deletes it. All three build the same key through getUid, so they act on one record only when
 * given identical authType, transactionType and userId.
 */
package com.valmeza.etas.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class PasswordManager {
    //密码记录表
    public final static String USER_FAILURE_RECORD = "USR_FR_";
    private final static String sharedPreferencesName = "passwordFailureRecord";
    /**
     * Lock duration is 60 * 1000 = 60,000 ms.
     */
    private final static long lockTime = 60L * 1000L;

    /**
     * 检查用户是否被锁定
     */
    public static boolean isLock(Context context, int authType, String transactionType, String userId) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        String uid = getUid(authType, transactionType, userId);

        boolean isHasRecord = sharedPreferences.contains(uid);
        if (!isHasRecord) {
            return false;
        }


        long authTime = sharedPreferences.getLong(uid, 0);
        long currTime = System.currentTimeMillis();

        // Comparison is strict: after a lock at t = 1,000,000 ms, isLock is true up to 1,059,999
        // and false from 1,060,000. An expired entry is not removed here.
        return authTime + lockTime > currTime;
    }

    /**
     * 锁定用户
     */
    public static boolean lock(Context context, int authType, String transactionType, String userId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String uid = getUid(authType, transactionType, userId);
        long authTime = System.currentTimeMillis();

        editor.putLong(uid, authTime);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    /**
     * 解锁用户
     */
    public static boolean unlock(Context context, int authType, String transactionType, String userId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String uid = getUid(authType, transactionType, userId);

        editor.remove(uid);

        return editor.commit();
    }

    /**
     * 获取用户编号
     */
    private static String getUid(int authType, String transactionType, String userId) {
        // Parts are joined with no separator; for example authType 2, type "pay" and user "u1"
        // give "USR_FR_2payu1".
        return USER_FAILURE_RECORD + authType + transactionType + userId;
    }
}
