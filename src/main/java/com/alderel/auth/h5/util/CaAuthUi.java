/*
 * Static launchers that open AuthWebActivity or AppWebActivity with a target URL in the Intent.
 * Depending on the overload, the Intent also carries either an environment flag or the user's
 * name, ID number and phone. Results come back one of two ways. The callback overloads construct
 * an activity object, hand the AuthCallBack to its setAuthCallBack and start the Intent by that
 * object's class. The other overloads call startActivityForResult with request code 1, so the
 * caller's onActivityResult receives the outcome. Extra keys are the JS_PARAM constants from
 * CommonConst.
 */
package com.alderel.auth.h5.util;

import android.app.Activity;
import android.content.Intent;

import com.alderel.auth.h5.ui.AppWebActivity;
import com.alderel.auth.h5.ui.AuthWebActivity;

import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_ID_NUMBER;
import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_MODE;
import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_NAME;
import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_PHONE;
import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_URL;

public class CaAuthUi {

    /**
     * 带环境标识的接口
     * 需要三个参数：1，跳转链接
     *             2，是否正式环境
     *             3，CA信息回调
     * @param url
     * @param IS_RELEASE
     * @param authCallBack
     */
    public static void startAuthActivity(Activity activity, String url, boolean IS_RELEASE, AuthCallBack authCallBack) {
        AuthWebActivity webActivity = new AuthWebActivity();
        webActivity.setAuthCallBack(authCallBack);
        Intent intent = new Intent(activity, webActivity.getClass());
        intent.putExtra(JS_PARAM_URL, url);
        // The release flag travels under JS_PARAM_MODE ("mode"), not under JS_PARAM_IS_RELEASE.
        intent.putExtra(JS_PARAM_MODE, IS_RELEASE);
        activity.startActivity(intent);
    }

    /**
     * 需要3个参数：1，跳转参数
     *             2，个人信息
     *             3，CA信息回调
     * @param url
     * @param name
     * @param idNumber
     * @param phone
     * @param authCallBack
     */
    public static void startAuthActivity(Activity activity, String url, String name, String idNumber, String phone, AuthCallBack authCallBack){
        AuthWebActivity webActivity = new AuthWebActivity();
        webActivity.setAuthCallBack(authCallBack);
        Intent intent = new Intent(activity, webActivity.getClass());
        intent.putExtra(JS_PARAM_URL, url);
        intent.putExtra(JS_PARAM_NAME, name);
        intent.putExtra(JS_PARAM_ID_NUMBER, idNumber);
        intent.putExtra(JS_PARAM_PHONE, phone);
        activity.startActivity(intent);
    }

    /**
     * 只有一个跳转参数，结果通过onActivityResult返回
     * @param activity
     * @param url
     */
    public static void startAuthActivity(Activity activity, String url){
        // No callback is registered here; the caller has to handle request code 1 in
        // onActivityResult.
        Intent intent = new Intent(activity, AuthWebActivity.class);
        intent.putExtra(JS_PARAM_URL, url);
        activity.startActivityForResult(intent,1);
    }

    /**
     * 这个仅仅为APP-APP的互相跳转的方法
     * @param activity
     * @param url
     * @param authCallBack
     */
    public static void startAppActivity(Activity activity, String url, AuthCallBack authCallBack) {

        AppWebActivity webActivity = new AppWebActivity();
        webActivity.setAuthCallBack(authCallBack);
        Intent intent = new Intent(activity, webActivity.getClass());
        // Only the URL is passed; this path sends no environment flag or personal fields.
        intent.putExtra(CommonConst.JS_PARAM_URL, url);
        activity.startActivity(intent);
    }

    public static AuthCallBack appCaCallBack = null;

    /**
     * 跳转参数和个人信息，结果通过onActivityResult返回
     * @param activity
     * @param url
     */
    public static void startAuthActivity(Activity activity, String url,
                                         String name, String idNumber, String phone){
        Intent intent = new Intent(activity, AuthWebActivity.class);
        intent.putExtra(JS_PARAM_URL, url);
        intent.putExtra(JS_PARAM_NAME, name);
        intent.putExtra(JS_PARAM_ID_NUMBER, idNumber);
        intent.putExtra(JS_PARAM_PHONE, phone);
        // Shares request code 1 with the URL-only overload, so onActivityResult cannot tell the
        // two launches apart by request code.
        activity.startActivityForResult(intent,1);
    }
}
