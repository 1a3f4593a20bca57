/*
 * Defines the numeric result codes the IFAA server returns, plus a check that logs a description
 * of a code and reports whether that code means success.
 */
package com.valmeza.etas.implememt;

import com.valmeza.etas.utils.MyLog;

public class Common
{

    // 关联的返回错误码

    /**
     * 服务器 返回 错误码
     *
     */
    public enum IFAA_RESPONSE_CODES {
        /**
         * Zero is the only code that checkIfaaResponseCode treats as success.
         */
        IFAA_ERR_SUCCESS(0),

        IFAA_ERR_UNKNOWN(1), IFAA_ERR_TOKEN_NOT_FOUND(2), IFAA_ERR_WRONG_PARAM(3), IFAA_ERR_NOT_MATCH(
                4), IFAA_ERR_INVALID_SIG(5), IFAA_ERR_TIMEOUT(6), IFAA_ERR_WRONG_CHALLENGE(7), IFAA_ERR_WRONG_AUTHDATAINDEX(
                8),

        IFAA_ERR_POLICY_REJECTED(9), IFAA_ERR_USER_REJECTED(10), IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND(
                11), IFAA_ERR_DEVICE_MODEL_NOT_FOUND(12), IFAA_ERR_SIGNATURE_FAIL(13),

        /**
         * The values jump from 13 to 15, so code 14 matches no constant and falls through to the
         * unknown-code branch.
         */
        IFAA_ERR_DEVICE_KEY_NOT_FOUND(15), IFAA_ERR_AUTHENTICATOR_DISABLE(16), IFAA_ERR_AUTHENTICATOR_NOT_FOUND(
                17), IFAA_ERR_PROTECT_PAYLOAD_NOT_MATCH(18);

        public int getValue() {
            return value;
        }


        /**
         * Each constant's wire value is fixed at construction and compared by int, not by ordinal.
         */
        private final int value;

        private IFAA_RESPONSE_CODES(final int newValue) {
            value = newValue;
        }
    }


    /**
     * Compares the code with each constant in turn. result starts false and is set true only for
     * 0, so every other code returns false after one error log. For example, 16 logs the
     * disabled-authenticator text and returns false.
     */
    public static boolean checkIfaaResponseCode(int code) {
        boolean result =false;
        if (code == IFAA_RESPONSE_CODES.IFAA_ERR_SUCCESS.getValue()) {
            MyLog.debug("服务器返回成功");
            result = true;
        } else if (code == IFAA_RESPONSE_CODES.IFAA_ERR_UNKNOWN.getValue()) {
            MyLog.error("系统异常，未知错误");

        } else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_TOKEN_NOT_FOUND.getValue()) {
            MyLog.error("没有找到请求token对应的信息");

        } else if (code == IFAA_RESPONSE_CODES.IFAA_ERR_WRONG_PARAM.getValue()) {
            MyLog.error("参数有误");

        } else if (code == IFAA_RESPONSE_CODES.IFAA_ERR_NOT_MATCH.getValue()) {
            MyLog.error("token对应的信息不匹配");

        } else if (code == IFAA_RESPONSE_CODES.IFAA_ERR_INVALID_SIG.getValue()) {
            MyLog.error("IFAA协议体签名错误");

        } else if (code == IFAA_RESPONSE_CODES.IFAA_ERR_TIMEOUT.getValue()) {
            MyLog.error("请求CHALLENGE超时");

        } else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_WRONG_CHALLENGE.getValue()) {
            MyLog.error("没有找到挑战码");

        } else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_WRONG_AUTHDATAINDEX.getValue()) {
            MyLog.error("指位已变更，指位不匹配");
        }

        // 自定义返回错误码
        else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {
            MyLog.error("请联系管理员，IFAA 已被风险策略禁用");

        } else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()) {
            MyLog.error("联系管理员，此用户已经被IFAA禁用");

        } else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()) {
            MyLog.error("联系管理员，应用白名单中未设置");

        } else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()) {
            MyLog.error("联系管理员，设备型号不存在");

        } else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()) {
            MyLog.error("联系管理员，设备密钥被禁用");

        } else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_KEY_NOT_FOUND.getValue()) {
            MyLog.error("联系管理员，认证器被禁用");

        } else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_AUTHENTICATOR_DISABLE.getValue()) {
            MyLog.error("联系管理员，认证器被禁用");

        } else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_AUTHENTICATOR_NOT_FOUND.getValue()) {
            MyLog.error("联系管理员，未找到相应的认证器");

        } else if (code ==
                IFAA_RESPONSE_CODES.IFAA_ERR_PROTECT_PAYLOAD_NOT_MATCH.getValue()) {
            MyLog.error("联系管理员，受保护的业务数据不匹配");

        } else {
            // Reached by 14, by negative values and by anything above 18.
            MyLog.error("错误码 " + code + " 未知 ！！");
        }

        return result;
    }


}
