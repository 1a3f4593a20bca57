package com.alderel.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SharedPreferences store of the SDK. String values are kept AES-encrypted (SafeEngineUtil.encryptAES),
 * a missing value reads as "".
 */
public class SpUtil {
    private static final String SP_NAME = "alderel_ca_sp";
    private static SpUtil spUtil = null;
    private final Context appContext;
    private final SharedPreferences sp;

    private SpUtil(Context appContext) {
        this.appContext = appContext;
        sp = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application
     */
    public static synchronized SpUtil getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new instance replaces the held one whenever the application context differs, so sp
        // always comes from the context passed last.
        if (spUtil == null || spUtil.appContext != appContext) {
            spUtil = new SpUtil(appContext);
        }
        return spUtil;
    }

    /**
     * 读取boolean，默认值为true
     */
    public boolean getBoolean_true(String key) {
        return sp.getBoolean(key, true);
    }

    public void setBoolean(String key, boolean value) {
        // commit() writes synchronously and returns only after the value is stored, unlike
        // apply().
        sp.edit().putBoolean(key, value).commit();
    }

    public String getStringWithDecrypt(String key) {
        // A missing key passes "" to decryptAES.
        return SafeEngineUtil.decryptAES(sp.getString(key, ""));
    }

    public void setStringWithEncrypt(String key, String value) {
        // A null value is stored as the encryption of "", never as a missing entry.
        sp.edit().putString(key, SafeEngineUtil.encryptAES(value == null ? "" : value)).commit();
    }

    /**
     * Lists are kept as plain JSON array text, not encrypted. Gives null both when the key is
     * missing and when the text is not a JSON array.
     */
    public String[] getStringList(String key) {
        String json = sp.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * values must not be null, since the loop walks it directly.
     */
    public void setStringList(String key, String[] values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        sp.edit().putString(key, array.toString()).commit();
    }
}
