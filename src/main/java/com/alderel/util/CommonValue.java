/*
 * Holds string keys for SpUtil preferences; CommonUtil stores the containerId array under
 * SP_KEY_CONTAINER_ID.
 */
package com.alderel.util;

/**
 * These fields are public static but not final, so any code can reassign a key at runtime.
 */
public class CommonValue {

    /**
     * 签名证书key
     */
    public static String SP_KEY_SIGN_CERT = "signCert_";

    /**
     * 加密证书key
     */
    public static String SP_KEY_ENCRYPT_CERT = "encryptCert_";

    /**
     * 签名私钥key
     */
    public static String SP_KEY_PRIVATE_KEY = "privateKey_";

    /**
     * 加密私钥key
     */
    public static String SP_KEY_ENCRYPT_KEY = "encryptKey_";

    /**
     * 用户密码key
     */
    public static String SP_KEY_PIN = "pin_";

    /**
     * 用户信息key
     */
    public static String SP_KEY_USER_INFO = "userInfo_";

    /**
     * 保存在本地的所有的containerId
     */
    public static String SP_KEY_CONTAINER_ID = "containerIds";

    /**
     * 是否已经发布
     */
    public static String SP_KEY_IS_RELEASE = "isRelease";
}
