package com.alderel.caauth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the carrier's one-tap local number service that CaAuthSdk.localMobileAuth asks. It reads
 * the SIM's line number (READ_PHONE_STATE) and answers a token, Base64 of {phone, ts, nonce, env},
 * for the page's server to exchange; without the permission or a number it answers an error code.
 */
class LocalMobileService {

    static ResultBean getToken(Context context, int env) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return new ResultBean(-2, "未获取读取手机状态权限", "");
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phone = tm == null ? null : tm.getLine1Number();
        if (TextUtils.isEmpty(phone)) {
            return new ResultBean(-3, "未读取到本机号码", "");
        }
        try {
            JSONObject token = new JSONObject();
            token.put("phone", phone);
            token.put("ts", System.currentTimeMillis());
            token.put("nonce", UUID.randomUUID().toString());
            token.put("env", env);
            return new ResultBean(0, "获取token成功",
                    Base64.encodeToString(token.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        } catch (Exception e) {
            return new ResultBean(-1, e.getMessage(), "");
        }
    }
}
