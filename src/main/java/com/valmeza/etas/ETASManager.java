package com.valmeza.etas;

import android.Manifest;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.valmeza.etas.IfaaBaseInfo.IFAAAuthTypeEnum;
import com.valmeza.etas.biz.EtasAuthenticatorCallback;
import com.valmeza.etas.biz.EtasSimpleManager;
import com.valmeza.etas.callback.IfaaAuthenticationCallback;
import com.valmeza.etas.callback.IfaaDeregisterCallback;
import com.valmeza.etas.callback.IfaaRegisterCallback;
import com.valmeza.etas.callback.IfaaStatusCallback;
import com.valmeza.etas.callback.IfaaTemplateUpdaterCallback;
import com.valmeza.etas.implememt.IfaaAuthentication;
import com.valmeza.etas.implememt.IfaaDeregister;
import com.valmeza.etas.implememt.IfaaRegister;
import com.valmeza.etas.implememt.IfaaStatus;
import com.valmeza.etas.implememt.IfaaTemplateUpdater;
import com.valmeza.etas.utils.IfaaClient;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.MyLog;
import com.zenletra.sdk.api.AuthenticatorManager;
import com.zenletra.sdk.auth.AuthInfo;
import com.zenletra.sdk.auth.IAuthenticator;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAFwFactory;
import com.zenletra.sdk.util.CommonUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.ifaa.android.manager.IFAAManager;

/**
 * ifaa 3.0 主要功能入口
 *
 */
public class ETASManager {
    /**
     * 设备初始化是否已经完成
     */
    public static boolean isInit = false;
    /**
     * Retry budget for authentication, shared by every instance because it is static.
     * setAuthNumber only accepts values from 1 to 5, so the value always stays in that range.
     */
    private static int authNumber = 3;
    /**
     * 基础信息对象
     */
    private IfaaBaseInfo ifaaBaseInfo = null;
    /**
     * 客户端执行对象
     */
    private IfaaClient ifaaClient = null;

    private EtasSimpleManager etasSimpleManager;

    /**
     * The no-argument constructor leaves ifaaBaseInfo null, so any instance method that reads it
     * throws NullPointerException. It is only usable for the sAuth* methods, and sAuthInit must be
     * called first.
     */
    public ETASManager() {

    }

    /**
     * 使用自定义客户端执行对象构造
     * @param info
     * @param client
     */
    public ETASManager(IfaaBaseInfo info, IfaaClient client) {

        // A null argument makes the constructor return early with both fields still null. The
        // object is still created, so later calls fail on ifaaBaseInfo instead of here.
        if (info == null) {
            MyLog.error("ifaaBaseInfo == null");
            return;
        }

        if (client == null) {
            MyLog.error("ifaaClient == null");
            return;
        }
        this.ifaaBaseInfo = info;
        this.ifaaClient = client;
    }

    /**
     * 使用服务地址构造
     * @param ifaaBaseInfo
     * @param url
     */
    public ETASManager(IfaaBaseInfo ifaaBaseInfo, String url) {
        if (ifaaBaseInfo == null) {
            return;
        }
        // Logging is initialised before the url check so that the blank-url error below can be
        // recorded. A null ifaaBaseInfo returns before this, silently and without logging.
        MyLog.init(ifaaBaseInfo.getContext());
        if (CommonUtils.isBlank(url)) {
            MyLog.error("CommonUtils.isBlank(url)");
            return;
        }
        this.ifaaBaseInfo = ifaaBaseInfo;
        // The url is written into the shared IfaaBaseInfo itself. Any other manager holding the
        // same info object sees the new url too.
        ifaaBaseInfo.setUrl(url);
    }

    /**
     * 注册接口
     *
     * @param ifaaRegisterCallback
     */
    public void ifaaRegister(IfaaRegisterCallback ifaaRegisterCallback) {
        // check() requires context, transactionID and userID to be set. On failure it only logs
        // and returns, and the callback is never invoked.
        if (!ifaaBaseInfo.check()) {
            return;
        }
        // Either a custom client or a server url must be present. When both exist, both are passed
        // on unchanged.
        if (ifaaClient == null && ifaaBaseInfo.getUrl() == null) {
            MyLog.error("ifaaClient==null && ifaaBaseInfo.getUrl() == null");
            return;
        }
        IfaaRegister ifaaRegister =
            new IfaaRegister(ifaaBaseInfo, ifaaRegisterCallback, ifaaClient);

        ifaaRegister.start();
    }

    /**
     * 注销接口
     *
     * @param ifaaDeregisterCallback callback
     */
    public void ifaaDeregister(IfaaDeregisterCallback ifaaDeregisterCallback) {
        if (!ifaaBaseInfo.check()) {
            return;
        }
        if (ifaaClient == null && ifaaBaseInfo.getUrl() == null) {
            MyLog.error("ifaaClient==null && ifaaBaseInfo.getUrl() == null");
            return;
        }
        IfaaDeregister ifaaDeregister =
            new IfaaDeregister(ifaaBaseInfo, ifaaDeregisterCallback, ifaaClient);

        ifaaDeregister.start();
    }

    /**
     * 认证接口
     *
     * @param ifaaAuthenticationCallback callback
     */
    public void ifaaVerify(IfaaAuthenticationCallback ifaaAuthenticationCallback) {
        if (!ifaaBaseInfo.check()) {
            return;
        }
        if (ifaaClient == null && ifaaBaseInfo.getUrl() == null) {
            MyLog.error("ifaaClient==null && ifaaBaseInfo.getUrl() == null");
            return;
        }
        IfaaAuthentication ifaaAuthentication =
            new IfaaAuthentication(ifaaBaseInfo, ifaaAuthenticationCallback, ifaaClient);
        ifaaAuthentication.start();
    }

    /**
     * 更新模版
     *
     * @param ifaaTemplateUpdaterCallback callback
     * @param ifaaMessage                 消息
     */
    public void ifaaTemplateUpdate(IfaaTemplateUpdaterCallback ifaaTemplateUpdaterCallback,
                                                  String ifaaMessage) {
        if (!ifaaBaseInfo.check()) {
            return;
        }
        if (ifaaClient == null && ifaaBaseInfo.getUrl() == null) {
            MyLog.error("ifaaClient==null && ifaaBaseInfo.getUrl() == null");
            return;
        }
        IfaaTemplateUpdater ifaaTemplateUpdater =
            new IfaaTemplateUpdater(ifaaBaseInfo, ifaaTemplateUpdaterCallback, ifaaMessage,
                ifaaClient);
        ifaaTemplateUpdater.start();
    }

    /**
     * 查看注册状态接口
     *
     * @param ifaaStatusCallback callback
     */
    public void ifaaCheckStatus(IfaaStatusCallback ifaaStatusCallback) {
        if (!ifaaBaseInfo.check()) {
            return;
        }
        if (ifaaClient == null && ifaaBaseInfo.getUrl() == null) {
            MyLog.error("ifaaClient==null && ifaaBaseInfo.getUrl() == null");
            return;
        }
        // A blank device id is reported through the callback as a TEE error, unlike the earlier
        // checks, which return silently. The empty authenticator that IfaaBaseInfo creates for
        // unsupported devices always returns null here.
        if (CommonUtils.isBlank(ifaaBaseInfo.getAuthenticator().getDeviceId())) {
            String error = "TEE 错误:deviceId == null";
            MyLog.error(error);
            ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR, error);
            return;
        }

        IfaaStatus ifaaStatus = new IfaaStatus(ifaaBaseInfo, ifaaStatusCallback, ifaaClient);
        // Status uses check() rather than start(), unlike the other four operations.
        ifaaStatus.check();
    }

    /**
     * cancel
     */
    public void ifaaCancel() {
        ifaaBaseInfo.getAuthenticator().cancel();
    }

    /**
     * cancel
     */
    public static void ifaaCancel(Context context, IFAAAuthTypeEnum typeEnum) {
        try {
            // The authenticator is created from the application context. When no context is given,
            // nothing is cancelled. Any failure, including a null typeEnum, is logged and
            // swallowed.
            if (context != null && context.getApplicationContext() != null) {
                IAuthenticator iAuthenticator = AuthenticatorManager.create(
                    context.getApplicationContext(),
                    typeEnum.getValue(), IfaaCommonUtils.getPackageName(context));
                iAuthenticator.cancel();
            }
        } catch (Exception e) {
            MyLog.error("ifaaCancel error: " + e.getMessage());
        }
    }

    /**
     * 查看是否支持ifaa
     *
     * @param context application
     * @param type    验证方式
     * @return true:支持,false:不支持
     */
    public static boolean isSupportIFAA(Context context, IFAAAuthTypeEnum type) {
        boolean result = false;
        if (context == null) {
            MyLog.error("参数错误，context == null");
        } else {
            // A null type throws NullPointerException here, because only the context is checked.
            result = AuthenticatorManager.isSupportIFAA(context, type.getValue());
        }
        return result;
    }

    /**
     * 获取AppId
     *
     * @param context application
     * @return string
     */
    public static synchronized String getApplicationID(Context context) {
        return IfaaCommonUtils.getApplicationID(context);
    }

    /**
     * 跳转至指纹录入界面
     */
    public void startSystemEnrollManger() {
        ifaaBaseInfo.getAuthenticator().startSystemEnrollManger();
    }
    /**
     * 跳转至指纹录入界面
     */
    public static void startSystemEnrollManger(Context context, IFAAAuthTypeEnum type) {
        // Unlike the static ifaaCancel, this method has no null checks and no try block. A null
        // context, type or created authenticator throws.
        IAuthenticator manager = AuthenticatorManager.create(context.getApplicationContext(), type.getValue(),
                IfaaCommonUtils.getPackageName(context));
        manager.startSystemEnrollManger();
    }

    /**
     * 获取IFAA SDK版本
     *
     * @return String
     */
    public static String getVersion() {
        return "[3.0.4.release] [release]";
    }

    public static boolean hasEnrolled(Context context) {
        // This always queries the fingerprint authenticator, whatever auth type is configured
        // elsewhere.
        IAuthenticator authenticator = AuthenticatorManager.create(context,
                IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT.getValue(), IfaaCommonUtils.getPackageName(context));
        if (authenticator == null) {
            return false;
        } else {
            return authenticator.hasEnrolled();
        }
    }

    /**
     * 系统指纹的身份标识。
     * 如果系统的指纹库有改动（增加或减少了指纹），返回的值可以会再次随机变化
     *
     * @param context
     * @return
     */
    public static String getLocalFpSetId(Context context) {
        long authenticatorId = 0;
        if (!hasEnrolled(context)) {
            MyLog.error("系统没有录入指纹！！");
            // "0" doubles as the result for no enrolled fingerprints and for a failed reflective
            // call, so callers cannot tell the two apart.
            return "0";
        }

        // getSystemService(Class) requires API 23 or later. A null FingerprintManager would throw
        // on the next line, outside the try block.
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        Class<? extends FingerprintManager> fingerprintManagerClass = fingerprintManager.getClass();
        try {
            Method mdGetAuthenticatorId = fingerprintManagerClass.getDeclaredMethod("getAuthenticatorId");
            // getAuthenticatorId is reached by reflection because it is not part of the public
            // FingerprintManager API. The returned Object is unboxed to a long.
            authenticatorId = (long) mdGetAuthenticatorId.invoke(fingerprintManager);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            MyLog.error("getLocalFpSetId error: " + e.getMessage());
        }
        return String.valueOf(authenticatorId);
    }


    public static int getAuthNumber() {
        return authNumber;
    }

    public static void setAuthNumber(int authNumber) {
        // Accepted range is 1 to 5 inclusive. Out-of-range values are logged and the previous
        // value is kept.
        if (authNumber > 0 && authNumber < 6) {
            ETASManager.authNumber = authNumber;
        } else {
            MyLog.error("设置认证次数必须大于0小于6");
        }
    }

    public static List<IFAAAuthTypeEnum> getSupportBIOTypes(Context context) {
        List<IFAAAuthTypeEnum> supportBIOTypesList = new ArrayList<>();

        if (context == null) {
            MyLog.error("参数错误，context == null");
            return supportBIOTypesList;
        }

        try {
            IFAAManager manager = IFAAFwFactory.getIFAAManager(context);
            if (manager != null) {
                // The framework reports support as a bitmask matching IFAAAuthTypeEnum values. For
                // example, 5 (1|4) yields the face and fingerprint types. The bit tests run in the
                // order iris, face, hardware IC, fingerprint, and the list keeps that order.
                int supportBIOTypes = manager.getSupportBIOTypes(context);

                if ((IFAAAuthTypeEnum.AUTHTYPE_IRIS.getValue() & supportBIOTypes) != 0) {
                    supportBIOTypesList.add(IFAAAuthTypeEnum.AUTHTYPE_IRIS);
                }

                if ((IFAAAuthTypeEnum.AUTHTYPE_FACE.getValue() & supportBIOTypes) != 0) {
                    supportBIOTypesList.add(IFAAAuthTypeEnum.AUTHTYPE_FACE);
                }

                if ((IFAAAuthTypeEnum.AUTHTYPE_HARDWARE_IC.getValue() & supportBIOTypes) != 0) {
                    supportBIOTypesList.add(IFAAAuthTypeEnum.AUTHTYPE_HARDWARE_IC);
                }

                if ((IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT.getValue() & supportBIOTypes) != 0) {
                    supportBIOTypesList.add(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
                }
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        // This is a fallback when the framework mask lacks fingerprint. It needs API 23 or later,
        // the USE_FINGERPRINT permission, detected hardware, and IFAA support. The contains check
        // keeps fingerprint from being added twice.
        if (!supportBIOTypesList.contains(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (IfaaCommonUtils.checkPermission(context, Manifest.permission.USE_FINGERPRINT)) {
                FingerprintManager fpManager =
                        (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fpManager != null
                        && fpManager.isHardwareDetected()
                        && AuthenticatorManager.isSupportIFAA(
                        context, IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT.getValue())) {
                    supportBIOTypesList.add(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
                }
            } else {
                MyLog.warn("Must have android.permission.USE_FINGERPRINT permission.");
            }
        }

        // PIN and gesture are probed individually, not through the bitmask, and are always
        // appended last.
        if (AuthenticatorManager.isSupportIFAA(context, IFAAAuthTypeEnum.AUTHTYPE_PIN.getValue())) {
            supportBIOTypesList.add(IFAAAuthTypeEnum.AUTHTYPE_PIN);
        }

        if (AuthenticatorManager.isSupportIFAA(context, IFAAAuthTypeEnum.AUTHTYPE_GESTURE.getValue())) {
            supportBIOTypesList.add(IFAAAuthTypeEnum.AUTHTYPE_GESTURE);
        }

        return supportBIOTypesList;
    }

    public static void IFAAInit(Context context) {
        // Below API 23 this does nothing and isInit stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MyLog.debug("IFAAInit");
            AuthenticatorManager.aidlInit(context);
            isInit = true;
        }
    }

    public static String getIfaaAAID(Context context) {
        String aaid = null;
        IAuthenticator iAuthenticator = AuthenticatorManager.create(context,
                IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT.getValue(), IfaaCommonUtils.getPackageName(context));
        if (iAuthenticator == null) {
            MyLog.error("iAuthenticator == null");
        } else {
            AuthInfo authInfo = iAuthenticator.getAuthInfo();
            if (authInfo == null) {
                MyLog.error("getAuthInfo failed");
            } else {
                // The AAID is taken from the device model field of AuthInfo. The method returns
                // null whenever the authenticator or AuthInfo is missing.
                aaid = authInfo.getDeviceModel();
            }
        }
        return aaid;
    }

    public EtasResult sAuthInit(Context context, IFAAAuthTypeEnum authType, String s_auth_reason, String s_auth_fallback) {
        // This replaces any earlier simple-auth session. sAuth and sAuthFinish act on whichever
        // manager was created last, and throw NullPointerException if sAuthInit was never called.
        etasSimpleManager = new EtasSimpleManager(context, authType, s_auth_reason, s_auth_fallback);
        return etasSimpleManager.sAuthInit();
    }

    public void sAuth(String token, final EtasAuthenticatorCallback retryCallback) {
        etasSimpleManager.sAuth(token, retryCallback);
    }

    public EtasResult sAuthFinish(String s_auth_token) {
        return etasSimpleManager.sAuthFinish(s_auth_token);
    }

}
