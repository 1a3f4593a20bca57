/*
 * Runs the client side of a three-step IFAA-style biometric authentication with a business server.
 * authInit checks device support, enrollment, camera permission for face, a stored token and the
 * device ID, then returns a JSON "request/auth" body. auth parses the server's reply, decodes its
 * Base64 message and hands it to the authenticator, whose onStatus and onResult callbacks come
 * back to this object; onResult turns a successful match into a "response/auth" JSON body.
 * authFinish then interprets the server's final verdict, so calls must follow that order: auth
 * stores the callback and decoded message reused by the callbacks and authAgain, and onResult
 * stores the Base64 reply authFinish can return. verifyPassword and setPassword form a separate
 * path that computes a password handle and stores it in the shared AuthInfoManager.
 */
package com.valmeza.etas.biz;

import android.Manifest;
import android.os.Build;
import android.util.Base64;

import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.activity.FaceAuthActivity;
import com.valmeza.etas.activity.FingerPrintAuthActivity;
import com.valmeza.etas.implememt.Common;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.model.json.Transaction;
import com.valmeza.etas.utils.GsonUtil;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.IfaaSharedPreferences;
import com.valmeza.etas.utils.KPI;
import com.valmeza.etas.utils.MyLog;
import com.zenletra.sdk.api.AuthenticatorManager;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthInfoManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.PwdHandleManager;
import com.zenletra.sdk.util.CommonUtils;
import com.zenletra.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动 ifaa 指纹识别工具类。
 * 初始化IfaaBaseInfo中的认证设备，执行指纹识别和相应回调。
 * 使用说明：初始化判定是否支持IFAA协议，
 */
public class EtasAuthentication implements AuthenticatorCallback {

    /**
     * Supplies the authenticator, auth type, user ID, transaction fields and context that every
     * method reads; it is assigned only in the constructor.
     */
    private IfaaBaseInfo ifaaBaseInfo = null;

    /**
     * 本次生成的认证数据
     */
    public String ifaaTemplateUdMessage = null;

    /**
     * 保存客户端 SharedPreferences (包括 ifaaToken)
     */
    private IfaaSharedPreferences ifaaSharedPreferences = null;

    /**
     * The caller's callback, stored by auth and replaced on each call; onStatus and onResult
     * forward statuses and final results to it, and sendAuthStatusCodeComplete skips it while it
     * is still null.
     */
    private EtasAuthenticatorCallback ifaaAuthenticatorCallback = null;

    /**
     * Decoded server challenge kept by auth so that authAgain can hand the same data to the
     * authenticator again without another server round trip.
     */
    private String ifaaAuthMessage;

    /**
     * 记录 ifaaToken
     */
    private String ifaaToken = null;

    /**
     * 记录指纹识别状态回调验证次数
     */
    private int verifyCount = 0;

    /**
     *  KPI统计
     */
    private KPI kpiBizServer = new KPI("kpiBizServer");

    /**
     *
     * @param ifaaBaseInfo 初始化 IfaaBaseInfo
     */
    public EtasAuthentication(IfaaBaseInfo ifaaBaseInfo) {
        // On null input the constructor logs and returns early, leaving both ifaaBaseInfo and
        // ifaaSharedPreferences null.
        if(IfaaCommonUtils.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        this.ifaaBaseInfo = ifaaBaseInfo;
        // The preferences store is built from the same base info; authInit reads the registration
        // token from it.
        ifaaSharedPreferences = new IfaaSharedPreferences(ifaaBaseInfo);
    }

    /**
     * IFAA 协议第一步，检查环境
     * 第一步：检查当前系统是否支持IFAA
     * 第二步：检查当前系统是否有录入指纹或人脸
     * 第三步：检查当前系统应用是否有人脸识别的权限
     * 第四步：检查当前的IFAA协议token状态，已注册（登记）状态有值, 否则返回未注册错误；
     * 第五步：检查 TEE 环境错误，deviceId 是否为空
     * 第六步：返回认证请求data
     *
     * @return IFAA Interface 2 data
     */
    public EtasResult authInit() {
        EtasResult ifaaResult;
        // Cleared first so that a check failing before the token is read leaves no token from an
        // earlier run; onResult later returns this field inside a
        // CLIENT_ERROR_MULTI_FP_NOT_SUPPORT result.
        ifaaToken = null;
        MyLog.debug("开始检查是否支持IFAA");
        // Checks run in a fixed order and the first failure returns, so an unsupported device
        // reports STATUS_NOT_SUPPORT even if nothing is enrolled and the token is never read.
        if (!ifaaBaseInfo.getAuthenticator().isSupported()) {
            String errMsg = "当前系统不支持IFAA";
            MyLog.error(errMsg);
            ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_SUPPORT, errMsg);
            return ifaaResult;
        }

        MyLog.debug("当前系统支持 IFAA :)");
        MyLog.debug("开始检查当前系统是否有录入指纹或人脸");
        if (!ifaaBaseInfo.getAuthenticator().hasEnrolled()) {
            String errMsg = null;
            // Only fingerprint and face have a message; for any other auth type errMsg stays null
            // and is logged and returned as null alongside STATUS_NOT_ENROLLED.
            if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                errMsg = "此设备没有录入指纹，请录入指纹后继续，可引导用户跳转到指纹录入界面";
            } else if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                errMsg = "此设备没有录入人脸，请录入人脸后继续，可引导用户跳转到人脸录入界面";
            }
            MyLog.error(errMsg);
            ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_ENROLLED, errMsg);
            return ifaaResult;
        }
        // Camera permission is checked only for face authentication, and only after the support
        // and enrollment checks have passed.
        if (IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FACE == ifaaBaseInfo.getAuthType()) {
            if (!IfaaCommonUtils.checkPermission(ifaaBaseInfo.getContext().getApplicationContext(), Manifest.permission.CAMERA)) {
                ifaaResult = new EtasResult(
                        IfaaCommon.IFAAErrorCodeEnum.PERMISSION_DENIED, "尚未获得 android.permission.CAMERA 权限");
                return ifaaResult;
            }
        }

        // A blank token means there is no local registration; the TOKEN_NOT_FOUND branch in auth
        // writes null here, which sends the next authInit down this path.
        ifaaToken = ifaaSharedPreferences.getIfaaToken();
        if (CommonUtils.isBlank(ifaaToken)) {
            String errMsg = "本地为未注册状态";
            MyLog.error(errMsg);
            ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, errMsg);
            return ifaaResult;
        }

        // The device ID is checked for blankness here before it is read again and copied into the
        // request below.
        if(CommonUtils.isBlank(ifaaBaseInfo.getAuthenticator().getDeviceId())) {
            String errMsg = "TEE 错误:deviceId == null";
            MyLog.error(errMsg);
            ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR, errMsg);
            return ifaaResult;
        }

        // 1 构造请求服务器认证接口所需的 IFAA WS
        // 1.1 最外层 IFAA WS 对象
        IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
        // 1.1.1 IFAA WS 的 action 和 版本
        ifaawsRequest.setAction("request/auth");
        // The outer request carries the action and version; the transaction ID, payload and type
        // copied next are repeated unchanged in the response/auth body that onResult builds.
        ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());

        // 1.2 ifaaWS中的 Transaction 对象
        Transaction transaction = new Transaction();
        // 1.2.1 Transaction ID
        transaction.setId(ifaaBaseInfo.getTransactionID());
        // 1.2.2 Transaction payload
        transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
        // 1.2.3 Transaction type
        transaction.setType(ifaaBaseInfo.getTransactionType());
        ifaawsRequest.setTransaction(transaction);

        // 1.3 ifaaWS中的 Ifaa 对象	IFAA协议格式对象
        IfaaRequest ifaaRequest = new IfaaRequest();
        // 1.3.1 IFAA协议的 版本
        ifaaRequest.setVersion(ifaaBaseInfo.getIfaaVersion());
        //  ifaa 本地注册的 ifaa token
        ifaaRequest.setToken(ifaaToken);
        //  业务系统中代表一个用户唯一的ID
        ifaaRequest.setUserid(ifaaBaseInfo.getUserID());
        //  认证类型
        ifaaRequest.setAuthType(ifaaBaseInfo.getAuthType().getValue());
        //  deviceId
        ifaaRequest.setDeviceid(ifaaBaseInfo.getAuthenticator().getDeviceId());
        //  appId
        ifaaRequest.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext().getApplicationContext()));
        //  message (authRequest in base64)
        String encryptMsgString =
                AuthenticatorManager.getAuthData(ifaaBaseInfo.getContext(), null);
        // The authenticator's auth data string is turned into bytes with the platform default
        // charset and Base64-encoded; Base64.DEFAULT wraps long output and ends it with a newline,
        // so the message field contains line breaks.
        String encryptMsgBase64 =
                Base64.encodeToString(encryptMsgString.getBytes(), Base64.DEFAULT);
        ifaaRequest.setMessage(encryptMsgBase64);
        //  IFAA协议格式对象
        ifaaRequest.setAuthType(ifaaBaseInfo.getAuthType().getValue());

        // 1.4 添加到 ifaaWS 中
        ifaawsRequest.setIfaa(ifaaRequest);

        // 1.5 将对象转换成 json 字符串
        String ifaaRequestData = ifaawsRequest.toJson();
        // The request is only logged and returned; sending it to the server and passing the reply
        // to auth is left to the caller.
        MyLog.debug("认证请求 ifaaRequestData is : \n" + ifaaRequestData);

        // 返回第二步的结果
        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, ifaaRequestData);
        // The SUCCESS result carries the JSON request itself as its payload, whereas every error
        // result above carries a message.
        return ifaaResult;
    }

    /***
     * 检查云端返回数据，并开始指纹识别
     *
     * @param info  服务器返回接口响应数据
     * @param ifaaAuthenticatorCallback 指纹识别回调
     */
    public void auth(String info, EtasAuthenticatorCallback ifaaAuthenticatorCallback) {
        // Stays null only on the path that starts the authenticator, so the caller is answered
        // here only on failure; on success it hears later through onStatus and onResult.
        EtasResult ifaaResult = null;
        // Stored before any check so that the later authenticator callbacks and
        // sendAuthStatusCodeComplete can reach it.
        this.ifaaAuthenticatorCallback = ifaaAuthenticatorCallback;

        // KPI统计, BizServer部分
        MyLog.info(kpiBizServer.end());

        MyLog.debug(" 服务器返回数据 ： " + info);
        // A null reply, an unparsable reply and a reply without an ifaa object all map to
        // SERVER_ERROR with a descriptive message.
        if (info == null) {
            String error = "返回数据 ifaaMsg 为空";
            MyLog.error(error);
            ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
        } else {
            // 从服务器端获取的返回数据，转换成对象
            IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(info);
            // fromJson signals a parse failure by returning null; the raw reply is appended to the
            // error text so it can be inspected in the log.
            if (ifaaServerResponse == null) {
                String error = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + info;
                MyLog.error(error);
                ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
            } else {
                // 服务器返回的 WS 对象
                IfaaResponse ifaa = ifaaServerResponse.getIfaa();
                if (ifaa == null) {
                    String error = "ifaaServerResponse.ifaa == null ";
                    MyLog.error(error);
                    ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
                } else {
                    // Known rejection codes are tested one at a time, each mapped to its own error
                    // enum with the server's message; a code matching one of them never reaches
                    // the checkIfaaResponseCode test below.
                    MyLog.debug("ifaa.code = " + ifaa.getCode());
                    // 策略返回结果, 身份认证系统无法处理该请求。
                    if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {

                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.POLICY_REJECTED, error);
                        // 用户行为拒绝错误
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.USER_REJECTED, error);
                        // 应用程序ID没有找到。
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, error);
                        // 设备厂商ID或设备模型ID未找到。
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, error);
                        // 身份认证系统的公钥签名失败。
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, error);
                        // 设备类型被禁用。
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_AUTHENTICATOR_DISABLE.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.AUTHENTICATOR_DISABLE, error);
                        // 认证器未找到。
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_AUTHENTICATOR_NOT_FOUND.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.AUTHENTICATOR_NOT_FOUND, error);
                        // 设备密钥未找到。
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_KEY_NOT_FOUND.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.DEVICE_KEY_NOT_FOUND, error);
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_PROTECT_PAYLOAD_NOT_MATCH.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.PROTECT_PAYLOAD_NOT_MATCH, error);
                    } else if (!Common.checkIfaaResponseCode(ifaa.getCode())) {
                        String error;
                        // TOKEN_NOT_FOUND means the server holds no registration, so the local
                        // token is overwritten with null and a fixed message replaces the
                        // server's.
                        if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_TOKEN_NOT_FOUND.getValue()) {
                            error = "服务器端尚未注册，请注册后再发起认证操作 (清空token)";
                            MyLog.error(error);
                            // A fresh preferences object built from the same base info writes the
                            // null token, rather than the field created in the constructor.
                            new IfaaSharedPreferences(ifaaBaseInfo).saveIfaaToken(null);
                        } else {
                            error = ifaa.getMessage();
                        }
                        MyLog.error("服务器错误 ： " + error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
                    } else {
                        //需要把String类型的Base64认证请求,转换为二进制数据
                        String message = ifaa.getMessage();
                        MyLog.debug("ifaaMessageBase64 = " + message);
                        // A missing Base64 message is a SERVER_ERROR; a message that decodes to
                        // empty text is treated the same way below.
                        if (message == null) {
                            String error = "ifaaMessageBase64 == null ";
                            MyLog.error(error);
                            ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
                        } else {
                            // 获取base64解码后的ifaaMessage
                            String ifaaMessage = new String(Base64.decode(message, Base64.DEFAULT));
                            MyLog.debug("ifaaMessage : " + ifaaMessage);
                            // This tests the decoded text, so a non-empty Base64 string that
                            // decodes to zero bytes also becomes a SERVER_ERROR, reported with the
                            // text "ifaaMessage == null".
                            if ("".equals(ifaaMessage)) {
                                String error = "ifaaMessage == null ";
                                MyLog.error(error);
                                ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
                            } else {
                                // 认证流程中需要用到
                                this.ifaaAuthMessage = ifaaMessage;
                                // 封装AuthenticatorMessage (认证消息)
                                AuthenticatorMessage authenticatorMessage = new AuthenticatorMessage(3, 2);
                                // The decoded challenge plus user ID, transaction type and auth
                                // type form the authenticator message; only the data part is kept
                                // in ifaaAuthMessage for authAgain.
                                authenticatorMessage.setData(ifaaMessage);
                                authenticatorMessage.setUserId(ifaaBaseInfo.getUserID());
                                authenticatorMessage.setTransType(ifaaBaseInfo.getTransactionType());
                                authenticatorMessage.setAuthType(ifaaBaseInfo.getAuthType());
                                // 调用IFAA 进行认证操作, 结果通过本类的 onStatus/onResult 回调通知。
                                ifaaBaseInfo.getAuthenticator().process(authenticatorMessage, this);
                                // The no-match count is set to zero after process is called;
                                // onStatus adds one per no-match status and onResult compares it
                                // with 3.
                                verifyCount = 0;
                            }
                        }
                    }
                }
            }
        }
        // Only failure paths reach the callback from here; a started authentication reports
        // through onStatus and onResult instead.
        if (ifaaResult != null) {
            ifaaAuthenticatorCallback.onResult(ifaaResult);
        }
    }

    /**
     * IFAA协议最后一步
     * 验证指纹或人脸认证结果
     *
     * @param info bizServer 返回response的消息。
     * @return 返回最终的IFAA接口验证结果
     */
    public EtasResult authFinish(String info) {
        MyLog.debug("认证结束");
        // The completed status goes to the callback and the default UI before the server reply is
        // parsed, so the UI is told authentication ended whatever the verdict.
        sendAuthStatusCodeComplete();

        // KPI统计, BizServer部分
        MyLog.info(kpiBizServer.end());

        MyLog.debug(" 服务器返回数据 ： " + info);
        EtasResult ifaaResult;
        // Null, unparsable and ifaa-less replies map to SERVER_ERROR exactly as in auth.
        if (info == null) {
            String error = "返回数据 info 为空";
            MyLog.error(error);
            ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
        } else {

            // 从服务器端获取的返回数据，转换成对象
            IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(info);
            if (ifaaServerResponse == null) {
                String error = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + info;
                MyLog.error(error);
                ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
            } else {
                // 服务器返回的 WS 对象
                IfaaResponse ifaa = ifaaServerResponse.getIfaa();
                if (ifaa == null) {
                    String error = "ifaaServerResponse.ifaa == null ";
                    MyLog.error(error);
                    ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
                } else {
                    // Rejection codes map as in auth, except that no branch here tests
                    // AUTHENTICATOR_DISABLE or AUTHENTICATOR_NOT_FOUND, so those codes fall
                    // through to the generic checks below.
                    MyLog.debug("ifaa.code = " + ifaa.getCode());
                    // 策略返回结果, 身份认证系统无法处理该请求。
                    if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {

                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.POLICY_REJECTED, error);
                        // 用户行为拒绝错误
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.USER_REJECTED, error);
                        // 应用程序ID没有找到。
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, error);
                        // 设备厂商ID或设备模型ID未找到。
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, error);
                        // 身份认证系统的公钥签名失败。
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, error);
                        // 设备密钥未找到。
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_KEY_NOT_FOUND.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.DEVICE_KEY_NOT_FOUND, error);
                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_PROTECT_PAYLOAD_NOT_MATCH.getValue()) {
                        String error = ifaa.getMessage();
                        MyLog.error(error);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.PROTECT_PAYLOAD_NOT_MATCH, error);
                    } else if (Common.checkIfaaResponseCode(ifaa.getCode())) {
                        MyLog.debug("bizServer认证成功");
                        String id = ifaa.getId();
                        Map<String, String> data = new HashMap<>();
                        data.put("id", id);

                        String dataJson = GsonUtil.getAllJson().toJson(data);
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, dataJson);

                    } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_WRONG_AUTHDATAINDEX.getValue()) {
                        // Reached only when checkIfaaResponseCode rejects the code;
                        // WRONG_AUTHDATAINDEX returns the Base64 authenticator response saved by
                        // onResult instead of a message, which is null if onResult never succeeded
                        // on this object.
                        MyLog.info("此指位服务器端尚未注册，可以做指位更新操作了：");
                        ifaaResult = new EtasResult(
                                IfaaCommon.IFAAErrorCodeEnum.WRONG_AUTHDATAINDEX, ifaaTemplateUdMessage);
                        // 其他错误
                    } else {
                        // Any other rejected code is a SERVER_ERROR carrying the server's own
                        // message.
                        MyLog.error("服务器错误 ： " + ifaa.getMessage());
                        ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, ifaa.getMessage());
                    }
                }
            }
        }
        return ifaaResult;
    }

    /***
     * 指纹识别状态回调方法
     *
     * @param status    回调状态码
     */
    @Override
    public void onStatus(int status) {
        // Maps raw authenticator statuses to AuthStatusCode: 1 waiting for input, 2 inputting, 103
        // no match, 100 success, 113 timeout; any other value is logged and dropped without
        // notifying the callback or the UI.
        MyLog.debug("认证 status : " + status);
        IfaaCommon.AuthStatusCode authStatusCode = null;

        if (status == 1) {
            authStatusCode = IfaaCommon.AuthStatusCode.STATUS_WAITING_FOR_INPUT;
        } else if (status == 2) {
            authStatusCode = IfaaCommon.AuthStatusCode.STATUS_INPUTTING;
        } else if (status == 103) {
            authStatusCode = IfaaCommon.AuthStatusCode.STATUS_NO_MATCH;
            // Each no-match adds one; onResult checks this count against 3 when the final result
            // is 101.
            verifyCount += 1;
        } else if (status == 100) {
            authStatusCode = IfaaCommon.AuthStatusCode.RESULT_SUCCESS;
        } else if (status == 113) {
            authStatusCode = IfaaCommon.AuthStatusCode.RESULT_TIMEOUT;
        } else {
            MyLog.error("未知状态码 ： " + status);
            return;
        }

        //把status透传给开发者
        ifaaAuthenticatorCallback.onStatus(authStatusCode);

        //使用SDK默认认证UI才需要调用
        if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
            // With the SDK's default UI the same status also goes to the matching activity; for
            // other auth types only the callback hears it.
            if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, false);
            } else if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                FaceAuthActivity.onStatus(false, null, this, ifaaBaseInfo, authStatusCode, ifaaAuthenticatorCallback);
            }
        }
    }

    /**
     * 认证结果回调方法
     *
     * @param response  封装返回结果
     */
    @Override
    public void onResult(AuthenticatorResponse response) {
        // Stays null when no branch below sets a result, and the callback is then not called at
        // all.
        EtasResult ifaaResult = null;
        MyLog.debug("认证 AUTH Result : " + response.getResult());
        IfaaCommon.IFAAErrorCodeEnum authFinalState;
        IfaaCommon.AuthStatusCode authStatusCode;
        String errMsg;
        // Each branch picks a status for the callback, a final error enum and a message; branches
        // that update the default UI replace the authenticator's message with fixed text for that
        // auth type.
        if (response.getResult() == 103) {
            authStatusCode = IfaaCommon.AuthStatusCode.RESULT_FAIL;
            authFinalState = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_AUTH_FAIL;
            // 透传认证失败给开发者
            ifaaAuthenticatorCallback.onStatus(authStatusCode);
            errMsg = response.getErrorMessage();
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) { //使用SDK默认的认证UI才需要调用
                if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, false);
                    errMsg = "系统指纹验证失败";
                } else if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                    FaceAuthActivity.onStatus(false, null, this, ifaaBaseInfo, authStatusCode, ifaaAuthenticatorCallback);
                    errMsg = "系统人脸验证失败";
                }
            }
        } else if (response.getResult() == 102) {
            // A cancel becomes a fallback only with the default UI, fingerprint auth and the
            // activity's fallback flag set; the flag is reset so the next cancel is an ordinary
            // one.
            authStatusCode = IfaaCommon.AuthStatusCode.RESULT_CANCELED;
            authFinalState = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_CANCELED;
            errMsg = "认证操作已被取消";
            //判断是否是降级
            //只有在指纹认证时,才有可能降级
            if (ifaaBaseInfo.getUsingDefaultAuthUI() &&
                    ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT &&
                    FingerPrintAuthActivity.getIsfailback()) {
                authStatusCode = IfaaCommon.AuthStatusCode.RESULT_FALLBACK;
                authFinalState = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_FALLBACK;
                FingerPrintAuthActivity.setIsfailback(false);
                errMsg = "认证操作已被取消并跳转到其他操作";
            }
            // 透传认证失败给开发者
            ifaaAuthenticatorCallback.onStatus(authStatusCode);
        } else if (response.getResult() == 129) {
            authStatusCode = IfaaCommon.AuthStatusCode.RESULT_SYSTEMBLOCK;
            authFinalState = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK;
            // 透传认证失败给开发者
            ifaaAuthenticatorCallback.onStatus(authStatusCode);
            errMsg = response.getErrorMessage();
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) { //使用SDK默认的认证UI才需要调用
                if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, false);
                    errMsg = "连续多次校验失败，指纹校验被暂时锁定";
                } else if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                    errMsg = "连续多次校验失败，人脸校验被暂时锁定";
                    FaceAuthActivity.onStatus(false, null, this, ifaaBaseInfo, authStatusCode, ifaaAuthenticatorCallback);
                }
            }
        } else if (response.getResult() == 113) {
            authStatusCode = IfaaCommon.AuthStatusCode.RESULT_TIMEOUT;
            authFinalState = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TIMEOUT;
            // 透传认证超时给开发者
            ifaaAuthenticatorCallback.onStatus(authStatusCode);
            // On timeout the default UI is updated only for fingerprint; face gets no UI call in
            // this branch, though the callback still hears the timeout.
            if (ifaaBaseInfo.getUsingDefaultAuthUI()
                    && ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, false);
            }
            errMsg = "认证超时";
        } else if (response.getResult() == 405) {
            // This branch and the two after it send no status to the callback before the final
            // result is built.
            MyLog.error("错误 ： RESULT_TEE_INVOKE_RETURN_NULL");
            errMsg = "TEE调用返回空";
            authFinalState = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
        } else if (response.getErrorMessage() != null
                && response.getErrorMessage().contains("NOT_SUPPORT_ERROR_TYPE")
                && "Xiaomi".equalsIgnoreCase(Build.BRAND)) {
            errMsg = "错误 : 手机系统问题, 请升级系统版本";
            authFinalState = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_ERROR;
        } else {
            // Every remaining code falls here, including 100, which the check below treats as
            // success without using these values.
            errMsg = "错误 : TEE 认证失败. 错误信息为 " + response.getErrorMessage();
            authFinalState = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
        }
        // Any result other than 100 is a failure: the completed status is sent first, then a
        // result is built according to the auth type.
        if (response.getResult() != 100) {
            MyLog.error(errMsg);
            //进行指纹认证的结果状态码显示
            sendAuthStatusCodeComplete();

            //返回不同的状态码和信息给开发者
            if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {

                // For fingerprint, result 101 with fewer than 3 no-match statuses yields
                // CLIENT_ERROR_MULTI_FP_NOT_SUPPORT carrying the token from authInit; for example
                // 101 after two no-matches gives that code, while after three it gives the final
                // state and message.
                if (response.getResult() == 101
                        && verifyCount < 3) {
                    // 验证次数没到3次
                    ifaaResult = new EtasResult(
                            IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR_MULTI_FP_NOT_SUPPORT, ifaaToken);
                } else {
                    ifaaResult = new EtasResult(authFinalState, errMsg);
                }
            } else if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN ||
                    ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_GESTURE) {
                // PIN and gesture get the final state and message; face and other types leave
                // ifaaResult null, so no result is delivered to the callback.
                ifaaResult = new EtasResult(authFinalState, errMsg);
            }
        } else {
            // 1 构造向服务器发送认证响应所需的 IFAA WS
            // 1.1 最外层 IFAA WS 对象
            IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
            // 1.1.1 IFAA WS 的 action 和 版本
            ifaawsRequest.setAction("response/auth");
            // The response/auth body repeats the transaction ID, payload and type that authInit
            // put in the request/auth body.
            ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());

            // 1.2 ifaaWS中的 Transaction 对象
            Transaction transaction = new Transaction();
            // 1.2.1 Transaction ID
            transaction.setId(ifaaBaseInfo.getTransactionID());
            // 1.2.2 Transaction payload
            transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
            // 1.2.3 Transaction type
            transaction.setType(ifaaBaseInfo.getTransactionType());
            ifaawsRequest.setTransaction(transaction);

            // 1.3 ifaaWS中的 Ifaa 对象	IFAA协议格式对象
            IfaaRequest ifaaRequest = new IfaaRequest();
            // The authenticator's response data is Base64-encoded with the default charset and
            // line-wrapping flag, the same way authInit encodes its auth data.
            String responseData = response.getData();
            MyLog.debug("responseData = " + responseData);

            String authMessageBase64 =
                    Base64.encodeToString(responseData.getBytes(), Base64.DEFAULT);
            // Kept so that authFinish can return it on WRONG_AUTHDATAINDEX; each successful result
            // overwrites it.
            ifaaTemplateUdMessage = authMessageBase64;
            //  业务系统中代表一个用户唯一的ID
            ifaaRequest.setUserid(ifaaBaseInfo.getUserID());
            //  appId
            ifaaRequest.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext().getApplicationContext()));
            //  认证类型
            ifaaRequest.setAuthType(ifaaBaseInfo.getAuthType().getValue());
            //  deviceId
            ifaaRequest.setDeviceid(ifaaBaseInfo.getAuthenticator().getDeviceId());
            //  message (authResponse in base64)
            ifaaRequest.setMessage(authMessageBase64);
            //  IFAA协议格式对象
            ifaaRequest.setAuthType(ifaaBaseInfo.getAuthType().getValue());
            // 1.4 添加到 ifaaWS 中
            ifaawsRequest.setIfaa(ifaaRequest);

            // 1.5 将对象转换成 json 字符串
            String ifaaRequestData = ifaawsRequest.toJson();
            MyLog.debug("认证响应 ifaaRequestData is : \n" + ifaaRequestData);

            // 返回第三步的结果
            ifaaResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, ifaaRequestData);

        }
        // Successes and fingerprint, PIN or gesture failures reach the callback here.
        if (ifaaResult != null) {
            ifaaAuthenticatorCallback.onResult(ifaaResult);
        }
    }

    /**
     * 发送认证完成状态
     */
    public void sendAuthStatusCodeComplete() {
        MyLog.debug("sendAuthStatusCodeComplete");
        // Sends RESULT_COMPLETED to the callback if auth has stored one, and to the default UI for
        // fingerprint or face; onResult failures and authFinish both call this.
        IfaaCommon.AuthStatusCode authStatusCode = IfaaCommon.AuthStatusCode.RESULT_COMPLETED;
        // 透传认证完成状态给开发者
        if (null != ifaaAuthenticatorCallback)
            ifaaAuthenticatorCallback.onStatus(authStatusCode);
        if (ifaaBaseInfo.getUsingDefaultAuthUI()) { //使用SDK默认的认证UI才需要调用
            if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, false);
            } else if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                FaceAuthActivity.onStatus(false, null, this, ifaaBaseInfo, authStatusCode, ifaaAuthenticatorCallback);
            }
        }
    }

    /**
     * 重新调取指纹识别接口
     */
    public void authAgain() {
        // Rebuilds the message from the challenge saved by auth; unlike auth it sets no user ID,
        // transaction type or auth type and does not reset verifyCount, so no-matches from earlier
        // attempts still count toward 3.
        AuthenticatorMessage authenticatorMessage = new AuthenticatorMessage(3, 2);
        authenticatorMessage.setData(ifaaAuthMessage);

        // 调用IFAA 进行认证操作, 结果通过本类的 onStatus/onResult 回调通知。
        ifaaBaseInfo.getAuthenticator().process(authenticatorMessage, this);
    }

    /**
     * 校验密码，成功后设置当前认证信息
     *
     * @param pwd 密码
     * @return 是否校验成功
     */
    public boolean verifyPassword(byte[] pwd) {
        // Context, auth type, transaction type, user ID and a non-empty password are all required;
        // any missing one returns false before a handle manager is created.
        if (ifaaBaseInfo.getContext() == null
                || ifaaBaseInfo.getAuthType() == null
                || StringUtils.isEmpty(ifaaBaseInfo.getTransactionType())
                || StringUtils.isEmpty(ifaaBaseInfo.getUserID())
                || pwd == null || pwd.length < 1) {
            MyLog.error("Failed to verify password, missing parameters.");
            return false;
        }
        // The handle manager is built from the same four fields that were just validated.
        PwdHandleManager pwdHandleManager = new PwdHandleManager(
                ifaaBaseInfo.getContext(), ifaaBaseInfo.getAuthType().getValue(),
                ifaaBaseInfo.getTransactionType(), ifaaBaseInfo.getUserID());

        // A null or empty result from verify counts as a failed check, and nothing is stored in
        // that case.
        byte[] authInfo = pwdHandleManager.verify(pwd);

        if (authInfo == null || authInfo.length < 1) {
            MyLog.error("Failed to verify password.");
            return false;
        }
        // On success the auth type value and handle are stored in the shared AuthInfoManager
        // instance.
        AuthInfoManager authInfoManager = AuthInfoManager.getInstance();
        authInfoManager.setCurrentAuthType(ifaaBaseInfo.getAuthType().getValue());
        authInfoManager.setCurrentAuthInfo(authInfo);

        return true;
    }

    /**
     * 设置密码，成功后设置当前认证信息
     *
     * @param pwd 密码
     * @return 是否设置成功
     */
    public boolean setPassword(byte[] pwd) {
        // The same validation as verifyPassword; any missing field or an empty password returns
        // false.
        if (ifaaBaseInfo.getContext() == null
                || ifaaBaseInfo.getAuthType() == null
                || StringUtils.isEmpty(ifaaBaseInfo.getTransactionType())
                || StringUtils.isEmpty(ifaaBaseInfo.getUserID())
                || pwd == null || pwd.length < 1) {
            MyLog.error("Failed to set password, missing parameters.");
            return false;
        }
        PwdHandleManager manager = new PwdHandleManager(ifaaBaseInfo.getContext(),
                ifaaBaseInfo.getAuthType().getValue(),
                ifaaBaseInfo.getTransactionType(), ifaaBaseInfo.getUserID());

        byte[] authInfo = null;
        try {
            // calPwdHandle is called with false here; an AuthenticatorException it throws is
            // logged and turned into a false return.
            authInfo = manager.calPwdHandle(pwd, false);
        } catch (AuthenticatorException e) {
            MyLog.error("Failed to set password, error: " + e.getMessage());
            return false;
        }

        // An empty handle is rejected the same way as a missing one.
        if (authInfo == null || authInfo.length < 1) {
            MyLog.error("Failed to set password, authInfo is null.");
            return false;
        }
        // Stored exactly as in verifyPassword, so either method leaves the same kind of state in
        // AuthInfoManager.
        AuthInfoManager authInfoManager = AuthInfoManager.getInstance();
        authInfoManager.setCurrentAuthType(ifaaBaseInfo.getAuthType().getValue());
        authInfoManager.setCurrentAuthInfo(authInfo);

        return true;
    }
}
