package com.alderel.ifaa;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alderel.auth.h5.util.CommonConst;
import com.alderel.ifaa.utils.IFaaCallBack;
import com.alderel.ifaa.utils.IfaaResultBean;
import com.valmeza.etas.ETASManager;
import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaBaseInfo.IFAAAuthTypeEnum;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.biz.EtasStatus;
import com.valmeza.etas.callback.IfaaAuthenticationCallback;
import com.valmeza.etas.callback.IfaaDeregisterCallback;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.valmeza.etas.callback.IfaaRegisterCallback;
import com.valmeza.etas.callback.IfaaTemplateUpdaterCallback;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.utils.IfaaClientImpl;

import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * 网页与 IFAA 客户端之间的桥：查询支持状态，为用户（手机号）注册、验证、注销生物识别。
 * 类型名取自 CommonConst.IFAA_INIT_LIST（"finger"、"face"），也可传 IFAAAuthTypeEnum 的数值。
 * IFAA 服务地址由宿主在 manifest 的 application 下以 meta-data META_SERVER_URL 配置。
 * 结果都在主线程回调。
 */
public class IfaaUtil {
    public static final String META_SERVER_URL = "com.alderel.ifaa.SERVER_URL";
    /**
     * Parallel to CommonConst.IFAA_INIT_LIST by index. checkSupportIfaa indexes this array by that
     * list's length, so this array must be at least as long and in the same order.
     */
    private static final IFAAAuthTypeEnum[] TYPE_LIST = {IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, IFAAAuthTypeEnum.AUTHTYPE_FACE};

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile IfaaUtil ifaaUtil = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static IfaaUtil getInstance() {
        if (ifaaUtil == null) {
            synchronized (IfaaUtil.class) {
                if (ifaaUtil == null) ifaaUtil = new IfaaUtil();
            }
        }
        return ifaaUtil;
    }

    /**
     * 每个 IFAA_INIT_LIST 类型一项："1" 支持，"0" 不支持
     */
    public String[] checkSupportIfaa(Context context) {
        // One entry per IFAA_INIT_LIST name, in the same order.
        String[] result = new String[CommonConst.IFAA_INIT_LIST.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = ETASManager.isSupportIFAA(context, TYPE_LIST[i]) ? "1" : "0";
        }
        return result;
    }

    public void reg(Activity activity, String biometryType, String phone, final IFaaCallBack callBack) {
        // createInfo has already posted the error, so a null only ends the call.
        final IfaaBaseInfo info = createInfo(activity, biometryType, phone, callBack);
        if (info == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // createManager starts the registration-status request, so it is kept off the main
                // thread.
                final ETASManager manager = createManager(info);
                manager.ifaaRegister(new IfaaRegisterCallback() {
                    @Override
                    public void onOK(IfaaServerResponse response) {
                        answer(callBack, 0, "注册成功");
                    }

                    @Override
                    public void onError(IfaaCommon.IFAAErrorCodeEnum code, String msg) {
                        // The IFAA error enum's numeric value becomes the result code; the message
                        // is passed through.
                        answer(callBack, code.getValue(), msg);
                    }

                    // Progress statuses are ignored. Only onOK and onError answer the caller.
                    @Override
                    public void onStatus(IfaaCommon.AuthStatusCode statusCode) {
                    }
                });
            }
        }).start();
    }

    public void auth(Activity activity, String biometryType, String phone, final IFaaCallBack callBack) {
        final IfaaBaseInfo info = createInfo(activity, biometryType, phone, callBack);
        if (info == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ETASManager manager = createManager(info);
                manager.ifaaVerify(new IfaaAuthenticationCallback() {
                    @Override
                    public void onOK(IfaaServerResponse response) {
                        answer(callBack, 0, "验证成功");
                    }

                    @Override
                    public void onError(IfaaCommon.IFAAErrorCodeEnum code, String msg) {
                        answer(callBack, code.getValue(), msg);
                    }

                    @Override
                    public void onStatus(IfaaCommon.AuthStatusCode statusCode) {
                    }

                    @Override
                    public void onTemplateMismatch(String ifaaMessage) {
                        // 本机验证已通过，服务端尚无此指纹：登记模板后即验证成功
                        manager.ifaaTemplateUpdate(new IfaaTemplateUpdaterCallback() {
                            @Override
                            public void onOK(IfaaServerResponse response) {
                                answer(callBack, 0, "验证成功");
                            }

                            @Override
                            public void onError(IfaaCommon.IFAAErrorCodeEnum code, String msg) {
                                answer(callBack, code.getValue(), msg);
                            }
                        }, ifaaMessage);
                    }
                });
            }
        }).start();
    }

    public void unreg(Activity activity, String biometryType, String phone, final IFaaCallBack callBack) {
        final IfaaBaseInfo info = createInfo(activity, biometryType, phone, callBack);
        if (info == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ETASManager manager = createManager(info);
                manager.ifaaDeregister(new IfaaDeregisterCallback() {
                    @Override
                    public void onOK(IfaaServerResponse response) {
                        answer(callBack, 0, "注销成功");
                    }

                    @Override
                    public void onError(IfaaCommon.IFAAErrorCodeEnum code, String msg) {
                        answer(callBack, code.getValue(), msg);
                    }
                });
            }
        }).start();
    }

    /**
     * The checks run in order type, phone, server URL, and the first failure answers -1. The URL
     * is read before the type check but used only after it.
     */
    private IfaaBaseInfo createInfo(Activity activity, String biometryType, String phone, IFaaCallBack callBack) {
        IFAAAuthTypeEnum type = getAuthType(biometryType);
        String url = getServerUrl(activity);
        if (type == null) {
            answer(callBack, -1, "不支持的生物识别类型");
            return null;
        }
        if (TextUtils.isEmpty(phone)) {
            answer(callBack, -1, "phone为空");
            return null;
        }
        if (TextUtils.isEmpty(url)) {
            answer(callBack, -1, "未配置IFAA服务地址");
            return null;
        }
        // The IFAA client is initialised once, on first use, with the application context.
        if (!ETASManager.isInit) {
            ETASManager.IFAAInit(activity.getApplicationContext());
        }
        IfaaBaseInfo info = new IfaaBaseInfo(activity);
        info.setUserID(phone);
        // Every call gets a fresh random transaction ID.
        info.setTransactionID(UUID.randomUUID().toString());
        info.setAuthType(type);
        info.setUrl(url);
        return info;
    }

    /**
     * 先查询注册状态：没有 IFAA 框架的手机借这次查询从服务端同步设备密钥
     */
    private static ETASManager createManager(IfaaBaseInfo info) {
        final EtasStatus status = new EtasStatus(info);
        EtasResult init = status.checkStatusInit();
        // The status query is sent only when the local check returns SUCCESS or STATUS_REGISTERED.
        // Any other outcome skips it, and the manager is still created.
        if (init.getCode() == IfaaCommon.IFAAErrorCodeEnum.SUCCESS
                || init.getCode() == IfaaCommon.IFAAErrorCodeEnum.STATUS_REGISTERED) {
            IfaaRequestBaseInfo request = new IfaaRequestBaseInfo(init.getMsg(), IfaaCommon.IFAAProcess.CHECK_REG_STATUS);
            request.setUrl(info.getUrl());
            new IfaaClientImpl().execute(request, new IfaaHttpCallback() {
                @Override
                public void onCompeleted(int code, String reply, IfaaCommon.IFAAProcess ifaaProcess) {
                    // Only an HTTP 200 reply is parsed. Other replies are ignored without
                    // answering the caller.
                    if (code == HttpURLConnection.HTTP_OK) {
                        status.parseResult(reply);
                    }
                }
            });
        }
        return new ETASManager(info, info.getUrl());
    }

    /**
     * Names are tried first ("finger" maps to AUTHTYPE_FINGERPRINT), then the enum's numeric value
     * as text. A null or unknown input gives null.
     */
    private static IFAAAuthTypeEnum getAuthType(String biometryType) {
        for (int i = 0; i < TYPE_LIST.length; i++) {
            if (CommonConst.IFAA_INIT_LIST[i].equals(biometryType)) {
                return TYPE_LIST[i];
            }
        }
        for (IFAAAuthTypeEnum type : IFAAAuthTypeEnum.values()) {
            if (String.valueOf(type.getValue()).equals(biometryType)) {
                return type;
            }
        }
        return null;
    }

    private static String getServerUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // No meta-data bundle, or a value that is not a string, gives null. createInfo reports
            // that as an unconfigured server.
            return info.metaData == null ? null : info.metaData.getString(META_SERVER_URL);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Every answer is posted, so callbacks reach the main thread even when createInfo fails on the
     * caller's thread.
     */
    private void answer(final IFaaCallBack callBack, final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.result(new IfaaResultBean(code, msg));
            }
        });
    }
}
