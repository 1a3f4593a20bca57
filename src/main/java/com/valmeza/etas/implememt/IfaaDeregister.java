/*
 * Runs the client side of IFAA deregistration. start checks that the authenticator is supported,
 * that a token is stored locally and that a device id exists, then builds an unregister request
 * and hands it to the IfaaClient with this object as the HTTP callback. onCompeleted parses the
 * server reply and maps rejection codes to errors. On an accepted code it decodes the server
 * message and passes it to the authenticator, whose answer arrives in onResult. Calls must come in
 * that order, because onResult reads the ifaaServerResponse and ifaaToken fields that the earlier
 * steps fill.
 */
package com.valmeza.etas.implememt;

import android.util.Base64;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.callback.IfaaDeregisterCallback;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.model.json.Transaction;
import com.valmeza.etas.utils.IfaaClient;
import com.valmeza.etas.utils.IfaaClientImpl;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.IfaaSharedPreferences;
import com.valmeza.etas.utils.KPI;
import com.valmeza.etas.utils.MyLog;
import com.zenletra.sdk.api.AuthenticatorManager;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.authenticatorservice.compat.manager.PwdHandleManager;
import com.zenletra.sdk.util.CommonUtils;

/**
 * Extends Thread, but the overridden start does its work directly on the calling thread. The same
 * instance acts as both the HTTP callback and the authenticator callback for one deregistration.
 */
public class IfaaDeregister extends Thread implements IfaaHttpCallback, AuthenticatorCallback {
//        1.检查设备是否支持ifaa
//        2.检查本地是否已注册
//        3.发送注销请求
//        4.设备注销
//        5.返回注销结果

    private IfaaDeregisterCallback ifaaDeregisterCallback = null;
    /**
     * Supplies the authenticator, context, user, transaction and URL data read in every step;
     * stays null if the constructor rejected its arguments.
     */
    private IfaaBaseInfo ifaaBaseInfo = null;
    /**
     * Set from the parsed server reply in onCompeleted and handed to onOK in onResult, so onResult
     * relies on it having been set first.
     */
    private IfaaServerResponse ifaaServerResponse = null;
    /**
     * Transport that sends the request; after a successful constructor it is never null because of
     * the fallback below.
     */
    private IfaaClient ifaaClient = null;
    /**
     * Built from the same info; it reads the stored token in start and clears it in onResult.
     */
    private IfaaSharedPreferences ifaaSharedPreferences = null;

    /**
     * Token read in start, kept here so onResult can copy it back into the reply after the stored
     * copy has been cleared.
     */
    private String ifaaToken = "";

    /**
     * Timer started just before the request is sent and ended at the top of onCompeleted, so the
     * logged value covers the server round trip.
     */
    private KPI kpiBizServer = new KPI("kpiBizServer");

    /**
     * A null info or callback makes the constructor log and return early, leaving the other
     * reference fields unset.
     */
    public IfaaDeregister(IfaaBaseInfo info, IfaaDeregisterCallback ifaaDeregisterCallback, IfaaClient ifaaClient) {
        if (IfaaCommonUtils.isNull(info)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        if (IfaaCommonUtils.isNull(ifaaDeregisterCallback)) {
            MyLog.error("传入参数错误, ifaaDeregisterCallback == null");
            return;
        }
        this.ifaaDeregisterCallback = ifaaDeregisterCallback;
        this.ifaaBaseInfo = info;
        this.ifaaSharedPreferences = new IfaaSharedPreferences(info);
        // A null ifaaClient falls back to the built-in IfaaClientImpl, so callers may pass null for the
        // default transport.
        if (ifaaClient == null) {
            MyLog.debug("用 sdk 自带的 IfaaClientImpl");
            this.ifaaClient = new IfaaClientImpl();
        } else {
            MyLog.debug("用自定义的 IfaaClientImpl");
            this.ifaaClient = ifaaClient;
        }
    }

    /**
     * Does not call super.start, so no new thread is started. It runs the three checks in order
     * and stops at the first failure with one onError. Example: a supported device with a stored
     * token but a blank device id gets STATUS_RESULT_TEE_ERROR, and no request is sent.
     */
    @Override
    public synchronized void start() {
        MyLog.debug("开始检查注册环境");

        // 检查设备是否支持 IFAA
        MyLog.debug("开始检查是否支持IFAA");
        if (!ifaaBaseInfo.getAuthenticator().isSupported()) {
            String errMsg = "当前系统不支持IFAA";
            MyLog.error(errMsg);
            // 回调返回错误
            ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_SUPPORT, errMsg);
            return;
        }

        // 检查是否已经注册
        ifaaToken = ifaaSharedPreferences.getIfaaToken();
        // A blank token means nothing is registered locally, so there is nothing to deregister and
        // no request is built.
        if (CommonUtils.isBlank(ifaaToken)) {
            String errMsg = "本地为未注册状态";
            MyLog.error(errMsg);
            // 回调返回错误
            ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, errMsg);
            return;
        }

        // 检查 deviceId
        if (CommonUtils.isBlank(ifaaBaseInfo.getAuthenticator().getDeviceId())) {
            String errMsg = "TEE 错误:deviceId == null";
            MyLog.error(errMsg);
            // 回调返回错误
            ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR, errMsg);
            return;
        }

        // 检查结束，准备发送注销请求到服务器
        IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
        // The request is filled from ifaaBaseInfo: action and version at the top level, then the
        // transaction id, payload and type, then the ifaa block with token, user id and
        // application id.
        ifaawsRequest.setAction("request/unregister");
        ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());

        Transaction transaction = new Transaction();
        transaction.setId(ifaaBaseInfo.getTransactionID());
        transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
        transaction.setType(ifaaBaseInfo.getTransactionType());
        ifaawsRequest.setTransaction(transaction);

        IfaaRequest ifaa = new IfaaRequest();
        ifaa.setVersion(ifaaBaseInfo.getIfaaVersion());
        ifaa.setToken(ifaaToken);
        ifaa.setUserid(ifaaBaseInfo.getUserID());
        ifaa.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext().getApplicationContext()));

        // The authenticator manager's auth data becomes the message as Base64 of its bytes in the
        // default charset; Base64.DEFAULT also wraps the encoded text with line breaks.
        String authData = AuthenticatorManager.getAuthData(ifaaBaseInfo.getContext(), null);

        ifaa.setMessage(Base64.encodeToString(authData.getBytes(), Base64.DEFAULT));
        ifaawsRequest.setIfaa(ifaa);

        // 将注销请求数据转换成json格式
        String ifaaRequestData = ifaawsRequest.toJson();
        MyLog.debug("注销请求 ifaaRequestData is : \n" + ifaaRequestData);

        // 转换成 IFAARequestBaseInfo
        IfaaRequestBaseInfo ifaaRequestBaseInfo = new IfaaRequestBaseInfo(ifaaRequestData, IfaaCommon.IFAAProcess.DEREG_REQ);
        // The URL comes from info, and the DEREG_REQ tag set above is what onCompeleted later
        // checks before passing the reply to the authenticator.
        ifaaRequestBaseInfo.setUrl(ifaaBaseInfo.getUrl());
        // 发送注销请求
        kpiBizServer.start("注销请求");
        // Sends through the chosen client with this object as the callback; the reply arrives in
        // onCompeleted.
        IfaaCommonUtils.ifaaClientExcute(ifaaClient, ifaaRequestBaseInfo, this);

    }

    @Override
    public void run() {
        // Thread.run with no Runnable target does nothing, so this override adds no behaviour.
        super.run();
    }

    // 获取服务器返回数据回调
    @Override
    public void onCompeleted(int status, String info, IfaaCommon.IFAAProcess ifaaProcess) {
        // Ending the timer first means the logged time covers the request whichever branch
        // follows.
        MyLog.info(kpiBizServer.end());
        MyLog.debug(ifaaProcess + " 服务器返回数据 ： " + info);
        MyLog.debug(ifaaProcess + " 服务器返回status ： " + status);

        // Only HTTP status 200 goes on to parsing. Any other status, for example 500, goes to
        // NETWORK_ERROR with the raw info as the message.
        if (status == 200) {
            //成功的时候
            if (info == null) {
                String errMsg = "返回数据 info 为空";
                MyLog.error(errMsg);
                // 回调返回错误
                ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                return;
            }

            IfaaServerResponse result = IfaaServerResponse.fromJson(info);
            // Stored before the null check, so a failed parse leaves the field null.
            ifaaServerResponse = result;
            if (result == null) {
                String errMsg = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + info;
                MyLog.error(errMsg);
                // 回调返回错误
                ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                return;
            }

            // A reply without the ifaa block can't be judged, so it is reported as SERVER_ERROR.
            IfaaResponse ifaa = result.getIfaa();
            if (ifaa == null) {
                // 回调返回错误
                String errMsg = "ifaaServerResponse.ifaa == null ";
                MyLog.error(errMsg);
                ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                return;
            }
            MyLog.debug("ifaa.code = " + ifaa.getCode());

            // 判断各种不同错误
            if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {
                // The five rejection codes are matched before the process tag is checked, so each
                // maps to its own error enum whatever ifaaProcess is. For example, a code equal to
                // IFAA_ERR_SIGNATURE_FAIL returns ERR_SIGNATURE_FAIL with the server's message.
                String errMsg = ifaa.getMessage();
                MyLog.error(errMsg);
                ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.POLICY_REJECTED, errMsg);
                return;
            } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()) {
                String errMsg = ifaa.getMessage();
                MyLog.error(errMsg);
                ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.USER_REJECTED, errMsg);
                return;
            } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()) {
                String errMsg = ifaa.getMessage();
                MyLog.error(errMsg);
                ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, errMsg);
                return;
            } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()) {
                String errMsg = ifaa.getMessage();
                MyLog.error(errMsg);
                ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, errMsg);
                return;
            } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()) {
                String errMsg = ifaa.getMessage();
                MyLog.error(errMsg);
                ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, errMsg);
                return;
            }

            if (ifaaProcess == IfaaCommon.IFAAProcess.DEREG_REQ) {
                // For codes accepted by Common.checkIfaaResponseCode, the server's Base64 message
                // is decoded and becomes the data of the authenticator request.
                if (Common.checkIfaaResponseCode(ifaa.getCode())) {
                    // 从 base64 解码出 ifaaMessage
                    String ifaaMessageBase64 = ifaa.getMessage();
                    MyLog.debug("ifaaMessageBase64 = " + ifaaMessageBase64);
                    // A missing message stops here with SERVER_ERROR before decoding is attempted.
                    if (ifaaMessageBase64 == null) {
                        String errMsg = "ifaaMessageBase64 == null ";
                        MyLog.error(errMsg);
                        ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                        return;
                    }

                    String ifaaMessage = new String(Base64.decode(ifaaMessageBase64, Base64.DEFAULT));
                    MyLog.debug("ifaaMessage : " + ifaaMessage);

                    // A message that decodes to no bytes, such as an empty Base64 string, yields
                    // an empty string and is treated as an error too.
                    if ("".equals(ifaaMessage)) {
                        String errMsg = "ifaaMessage == null ";
                        MyLog.error(errMsg);
                        ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                        return;
                    }

                    // 删除本地保存的密码句柄 (PIN and gesture), as EtasDeregister does
                    int authType = ifaaBaseInfo.getAuthType().getValue();
                    // Password handles are removed only for PIN and gesture auth types. Removal
                    // happens before the authenticator answers, so it stays removed even if
                    // onResult later reports failure.
                    if (authType == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN.getValue()
                            || authType == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_GESTURE.getValue()) {
                        new PwdHandleManager(ifaaBaseInfo.getContext(), authType, ifaaBaseInfo.getTransactionType(),
                                ifaaBaseInfo.getUserID()).removedPasswordHandle();
                    }

                    // 组装注销 request
                    AuthenticatorMessage request = new AuthenticatorMessage(4, 2);
                    // The decoded server message is the only data placed in the authenticator
                    // request; the authenticator's answer comes back through onResult.
                    request.setData(ifaaMessage);

                    // 交给 authenticator 进行设备注销，结果在 onResult 回调函数返回
                    this.ifaaBaseInfo.getAuthenticator().process(request, this);
                } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_TOKEN_NOT_FOUND.getValue()) {
                    // IFAA_ERR_TOKEN_NOT_FOUND 服务器端token为空的时候,清掉本地的token，回到未注册状态
                    String errMsg = "服务器端尚未注册，请注册后再发起注销操作(清空token)";
                    // The server has no registration for this token, so the local token is cleared
                    // to bring the client back to the unregistered state before
                    // STATUS_NOT_REGISTERED is reported.
                    MyLog.error(errMsg);

                    // A separate preferences object built from the same info writes null over the
                    // stored token, as onResult does through the field.
                    IfaaSharedPreferences sharedPreferences = new IfaaSharedPreferences(this.ifaaBaseInfo);
                    sharedPreferences.saveIfaaToken(null);
                    ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, errMsg);
                } else {
                    // 其他错误， 回调返回错误
                    MyLog.error("服务器错误 ： " + ifaa.getMessage());
                    // Any other code is passed through as SERVER_ERROR with the server's message
                    // as the text.
                    ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, ifaa.getMessage());
                }

            } else {
                // Only DEREG_REQ replies are handled; a reply for any other process tag is
                // reported as CLIENT_ERROR.
                String errMsg = "传入的 ifaaProcess 有误， ifaaProcess = " + ifaaProcess;
                MyLog.error(errMsg);
                // 回调返回错误
                ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR, errMsg);
            }
        } else {
            //如果连接不成功的时候
            MyLog.error(ifaaProcess + " 错误，错误信息如下 ： \n" + info);
            // 回调返回错误
            ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.NETWORK_ERROR, info);
        }
    }


    // sdk回调函数，数据返回
    @Override
    public void onStatus(int status) {
        // Status values are only logged; the outcome is decided in onResult.
        MyLog.debug("注销 status : " + status);
    }

    @Override
    public void onResult(AuthenticatorResponse response) {
        // The stored token is cleared before the result is inspected, so the device counts as
        // locally unregistered whether the authenticator succeeds or fails.
        ifaaSharedPreferences.saveIfaaToken(null);
        // A result of 100 is the only value that takes the success path. Every other value becomes
        // CLIENT_ERROR with the authenticator's error text.
        if (response.getResult() == 100) {
            // 注销成功，清空返回的 message
            ifaaServerResponse.getIfaa().setMessage("");
            // The server message is blanked and the token read in start is put back, so onOK
            // receives the server reply carrying the token that was just deregistered.
            ifaaServerResponse.getIfaa().setToken(ifaaToken);
            MyLog.debug("注销成功 ifaaServerResponse : " + ifaaServerResponse.toJson());
            // 回调返回成功
            ifaaDeregisterCallback.onOK(ifaaServerResponse);
        } else {
            // 注销失败
            String errMsg = "注销失败 ： " + response.getErrorMessage();
            // Failure here is reported as CLIENT_ERROR, because the server had already accepted
            // the request and the rejection came from the authenticator on the device.
            MyLog.error(errMsg);
            // 回调返回错误
            ifaaDeregisterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR, errMsg);
        }

    }
}
