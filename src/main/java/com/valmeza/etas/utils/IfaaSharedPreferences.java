/*
 * Stores one token per app, user, transaction type and auth type in a private SharedPreferences
 * file named after this class's package. Both token methods rebuild the key from the current
 * IfaaBaseInfo on every call, so changed values there switch which token is read or written.
 */
package com.valmeza.etas.utils;

import android.content.SharedPreferences;

import com.valmeza.etas.IfaaBaseInfo;

public class IfaaSharedPreferences {

    private SharedPreferences sharedPreferences = null;
    private String KEY_IFAA_TOKEN;
    private IfaaBaseInfo ifaaBaseInfo = null;

    private String sharedPreferencesName = IfaaSharedPreferences.class.getPackage().getName();

    public IfaaSharedPreferences(IfaaBaseInfo ifaaBaseInfo) {
        this.ifaaBaseInfo = ifaaBaseInfo;
        // Mode 0 is Context.MODE_PRIVATE.
        sharedPreferences = this.ifaaBaseInfo.getContext().getSharedPreferences(sharedPreferencesName, 0);
    }

    private boolean save(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns false when the write fails.
        return editor.commit();
    }

    public String getIfaaToken() {
        // The parts are joined with no separator: app "a", user "u1", type "2" and auth "3" give
        // KEY_IFAA_TOKEN_au123.
        KEY_IFAA_TOKEN = "KEY_IFAA_TOKEN_" + IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext())
                + ifaaBaseInfo.getUserID() + ifaaBaseInfo.getTransactionType() + ifaaBaseInfo.getAuthType();

        // Returns null when nothing has been saved under this key.
        String ifaaToken = sharedPreferences.getString(KEY_IFAA_TOKEN, null);
        MyLog.debug("key:" + KEY_IFAA_TOKEN);
        MyLog.info("获取ifaaToken : " + ifaaToken);
        return ifaaToken;
    }

    public boolean saveIfaaToken(String ifaaToken) {
        KEY_IFAA_TOKEN = "KEY_IFAA_TOKEN_" + IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext())
                + ifaaBaseInfo.getUserID() + ifaaBaseInfo.getTransactionType() + ifaaBaseInfo.getAuthType();

        MyLog.debug("保存 ifaaToken = " + ifaaToken);
        boolean result = save(KEY_IFAA_TOKEN, ifaaToken);
        if (!result) {
            MyLog.error("ifaaToken 保存失败");
        }

        return result;
    }

}
