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
    private static volatile SpUtil spUtil = null;
    private final SharedPreferences sp;

    private SpUtil(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static SpUtil getInstance(Context context) {
        if (spUtil == null) {
            synchronized (SpUtil.class) {
                if (spUtil == null) spUtil = new SpUtil(context);
            }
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
        sp.edit().putBoolean(key, value).commit();
    }

    public String getStringWithDecrypt(String key) {
        return SafeEngineUtil.decryptAES(sp.getString(key, ""));
    }

    public void setStringWithEncrypt(String key, String value) {
        sp.edit().putString(key, SafeEngineUtil.encryptAES(value == null ? "" : value)).commit();
    }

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

    public void setStringList(String key, String[] values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        sp.edit().putString(key, array.toString()).commit();
    }
}
