package com.valmeza.etas;

import android.content.Context;

import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.MyLog;
import com.zenletra.sdk.api.AuthenticatorManager;
import com.zenletra.sdk.auth.AuthInfo;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.IAuthenticator;
import com.zenletra.sdk.auth.message.AuthenticatorMessage;

/**
 * base info
 *
 */

public class IfaaBaseInfo {

    /**
     * 是否展示 由ifaa提供支持 文字
     */
    public static Boolean showPowerByIfaaTv = true;

    /**
     *注册时使用生物识别认证
     */
    public static boolean useFaceAuthAtReg = true;

    /**
     * context may be an Activity when it comes from the constructor, but setContext always stores
     * the application context.
     */
    private Context context;
    private String ifaaVersion = "2.0";
    private String requestVersion = "1.0.0";
    private String transactionID;
    private String userID;
    private String transactionPayload;
    private String transactionType = "IFAA";
    /**
     * The default type is fingerprint. The authenticator is created lazily on first use, in
     * getAuthenticator.
     */
    private IFAAAuthTypeEnum authType = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
    private IAuthenticator authenticator = null;
    private String url = null;

    private String reasionTitle = null;
    private String fallbackTitle = null;
    private Boolean usingDefaultAuthUI = false;
    /**
     * 是否支持模板更新
     */
    public Boolean supportTemplateUpdater = true;

    /**
     * 生物认证种类
     */
    public enum IFAAAuthTypeEnum {
        /**
         * 指纹
         */
        AUTHTYPE_FINGERPRINT(1),
        /**
         * 虹膜
         */
        AUTHTYPE_IRIS(2),
        /**
         * 人脸
         */
        AUTHTYPE_FACE(4),
        /**
         * 硬件IC
         */
        AUTHTYPE_HARDWARE_IC(8),
        /**
         * 屏下指纹
         */
        AUTHTYPE_IN_SCREEN_FINGERPRINT(16),
        /**
         * pin认证
         */
        AUTHTYPE_PIN(0x80000000),
        /**
         * 手势
         */
        AUTHTYPE_GESTURE(0x40000000);


        private final int value;

        private IFAAAuthTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            String name = "unknown";
            // Names are resolved by value, not by constant identity. Every enum value matches a
            // branch, so "unknown" is never actually returned.
            if (value == AUTHTYPE_FINGERPRINT.getValue()) {
                name = "指纹";
            } else if (value == AUTHTYPE_IRIS.getValue()) {
                name = "虹膜";
            } else if (value == AUTHTYPE_FACE.getValue()) {
                name = "人脸";
            } else if (value == AUTHTYPE_HARDWARE_IC.getValue()) {
                name = "硬件IC";
            } else if (value == AUTHTYPE_IN_SCREEN_FINGERPRINT.getValue()) {
                name = "屏下指纹";
            } else if (value == AUTHTYPE_PIN.getValue()) {
                name = "PIN";
            } else if (value == AUTHTYPE_GESTURE.getValue()) {
                name = "手势";
            }
            return name;
        }
    }


    public Boolean getUsingDefaultAuthUI() {
        return usingDefaultAuthUI;
    }

    /**
     * These setters are private so that titles and the flag change only together, through
     * usingDefaultAuthUI.
     */
    private void setUsingDefaultAuthUI(Boolean usingDefaultAuthUI) {
        this.usingDefaultAuthUI = usingDefaultAuthUI;
    }

    public String getReasionTitle() {
        return reasionTitle;
    }

    private void setReasionTitle(String reasionTitle) {
        this.reasionTitle = reasionTitle;
    }

    public String getFallbackTitle() {
        return fallbackTitle;
    }

    private void setFallbackTitle(String fallbackTitle) {
        this.fallbackTitle = fallbackTitle;
    }

    public void usingDefaultAuthUI(String reasionTitle, String fallbackTitle){
        this.setReasionTitle(reasionTitle);
        this.setFallbackTitle(fallbackTitle);
        this.setUsingDefaultAuthUI(true);
    }


    /**
     * 构造方法
     *
     * @param context application
     */
    public IfaaBaseInfo(Context context) {
        this.context = context;
        // Logging is initialised with whatever context is passed in, even null.
        MyLog.init(context);
    }

    /**
     * 校验基础数据是否合法
     *
     * @return 是否合法
     */
    protected boolean check() {
        // All three fields are checked and each missing one is logged before returning, so one
        // call reports every gap at once.
        boolean checkResult = true;
        if (context == null) {
            checkResult = false;
            MyLog.error("请调用 faaBaseInfoi.setContext 初始化 context 数据");
        }

        if (transactionID == null) {
            checkResult = false;
            MyLog.error("请调用 faaBaseInfoi.setTransactionID 初始化 transactionID 数据");
        }

        if (userID == null) {
            checkResult = false;
            MyLog.error("请调用 faaBaseInfoi.setUserID 初始化 userID 数据");
        }
        return checkResult;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 获取Context
     *
     * @return Context
     */
    public Context getContext() {
        return context;
    }

    /**
     * 设置Context
     */
    public void setContext(Context cxt) {
        // Throws NullPointerException on a null argument. Unlike the constructor, this stores the
        // application context.
        this.context = cxt.getApplicationContext();
    }

    /**
     * 获取认证类型
     *
     * @return 类型
     */
    public IFAAAuthTypeEnum getAuthType() {
        return authType;
    }

    /**
     * 设置认证类型
     *
     * @param authType type
     */
    public void setAuthType(IFAAAuthTypeEnum authType) {
        // The authenticator is rebuilt only when the type actually changes. Setting the same type
        // again keeps the existing instance.
        if (this.authType != authType) {
            // This uses the context current at call time. If the type is set while context is
            // still null, the authenticator is built with a null context.
            authenticator = createAuthenticator(authType);
            this.authType = authType;
        }
    }

    /**
     * 获取 IAuthenticator
     *
     * @return IAuthenticator
     */
    public IAuthenticator getAuthenticator() {
        // The authenticator is created lazily and then cached. A later context change does not
        // rebuild it.
        if (authenticator == null) {
            authenticator = createAuthenticator(authType);
        }
        return authenticator;
    }

    private IAuthenticator createAuthenticator(IFAAAuthTypeEnum authType) {
        IAuthenticator tempAuthenticator = AuthenticatorManager.create(context, authType.getValue(),
                IfaaCommonUtils.getPackageName(context));
        // A null from AuthenticatorManager is replaced by a no-op implementation, so
        // getAuthenticator never returns null. Its queries return false, null, 0 or an empty
        // array, and its process and cancel methods do nothing.
        if (tempAuthenticator == null) {
            // 设备不支持时使用空实现
            tempAuthenticator = new IAuthenticator() {
                @Override
                public int init(Context context) {
                    return 0;
                }

                @Override
                public boolean isSupported() {
                    return false;
                }

                @Override
                public void process(AuthenticatorMessage authenticatorM,
                                    AuthenticatorCallback callback) {
                }

                @Override
                public String process(AuthenticatorMessage authenticatorMessage) {
                    return null;
                }

                @Override
                public void cancel() {

                }

                @Override
                public void cancel(Context context) {

                }

                @Override
                public String getDeviceId() {
                    return null;
                }

                @Override
                public AuthInfo getAuthInfo() {
                    return null;
                }

                @Override
                public int checkUserStatus(String s) {
                    return 0;
                }

                @Override
                public int getEnabled() {
                    return 0;
                }

                @Override
                public int[] getIDList() {
                    return new int[0];
                }

                @Override
                public boolean hasEnrolled() {
                    return false;
                }

                @Override
                public void startSystemEnrollManger() {
                }
            };
        }
        return tempAuthenticator;
    }


    /**
     * 获取 TransactionID
     *
     * @return transactionID
     */
    public String getTransactionID() {
        return transactionID;
    }

    /**
     * 设置transactionID
     *
     * @param transactionID transactionID
     */
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * 获取UserId
     *
     * @return UserId
     */
    public String getUserID() {
        return userID;
    }

    /**
     * 设置 UserId
     *
     * @param userId userId
     */
    public void setUserID(String userId) {
        this.userID = userId;
    }

    /**
     * 获取版本
     *
     * @return 版本
     */
    public String getIfaaVersion() {
        return ifaaVersion;
    }

    /**
     * 设置版本
     *
     * @param ifaaVersion 版本
     */
    public void setIfaaVersion(String ifaaVersion) {
        this.ifaaVersion = ifaaVersion;
    }

    /**
     * 获取请求版本
     *
     * @return 请求版本
     */
    public String getRequestVersion() {
        return requestVersion;
    }

    /**
     * 设置请求版本
     *
     * @param requestVersion 请求版本
     */
    public void setRequestVersion(String requestVersion) {
        this.requestVersion = requestVersion;
    }

    /**
     * 获取 transactionPayload
     *
     * @return transactionPayload
     */
    public String getTransactionPayload() {
        return transactionPayload;
    }

    /**
     * 设置 transactionPayload
     *
     * @param transactionPayload transactionPayload
     */
    public void setTransactionPayload(String transactionPayload) {
        this.transactionPayload = transactionPayload;
    }

    /**
     * 获取 transactionType
     *
     * @return String transactionType
     */
    public String getTransactionType() {
        return transactionType;
    }

    /**
     * 设置 transactionType
     *
     * @param transactionType transactionType
     */
    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * 获取是否显示 由ifaa提供支持
     *
     * @return ShowPowerByIfaaTv
     */
    public Boolean getShowPowerByIfaaTv() {
        return showPowerByIfaaTv;
    }

    /**
     * 设置是否显示 由ifaa提供支持
     *
     * @param showPowerByIfaaTv showPowerByIfaaTv
     */
    public void setShowPowerByIfaaTv(Boolean showPowerByIfaaTv) {
        // This instance setter writes a static field, so it changes the setting for every
        // IfaaBaseInfo.
        IfaaBaseInfo.showPowerByIfaaTv = showPowerByIfaaTv;
    }

    public Boolean getSupportTemplateUpdater() {
        return supportTemplateUpdater;
    }

    public void setSupportTemplateUpdater(Boolean supportTemplateUpdater) {
        this.supportTemplateUpdater = supportTemplateUpdater;
    }

    public boolean isUseFaceAuthAtReg() {
        return useFaceAuthAtReg;
    }

    public void setUseFaceAuthAtReg(boolean useFaceAuthAtReg) {
        // This is also static and global, like showPowerByIfaaTv.
        IfaaBaseInfo.useFaceAuthAtReg = useFaceAuthAtReg;
    }
}
