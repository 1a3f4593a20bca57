/*
 * Builds the JSON deregistration request for the server and then processes the server's reply,
 * passing the decoded payload to the device authenticator and reporting the outcome through a
 * caller callback. deregInit must run before dereg, because it loads the stored token into the
 * ifaaToken field, and onResult later returns that field as the success message. dereg keeps the
 * caller's callback in a field because the authenticator finishes asynchronously by calling this
 * object's onResult. That method clears the stored token and forwards the final result. Failures
 * found while parsing the reply go straight to the callback and never reach the authenticator.
 */
package com.valmeza.etas.biz;

import android.util.Base64;

import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;
import com.valmeza.etas.implememt.Common;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.model.json.Transaction;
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
 * 注销流程：生成注销请求，并处理服务器返回的注销数据。
 */
public class EtasDeregister implements AuthenticatorCallback {

    /**
     * Configuration shared by every method here; it stays null if the constructor received null.
     */
    private IfaaBaseInfo ifaaBaseInfo = null;

    private IfaaSharedPreferences ifaaSharedPreferences = null;

    /**
     * Filled by deregInit and echoed back as the success message in onResult after the stored copy
     * has been wiped; it is empty until deregInit runs.
     */
    private String ifaaToken = "";

    /**
     * Saved by dereg so that onResult, which the authenticator calls later, can reach the caller.
     */
    private EtasAuthenticatorCallback ifaaAuthenticatorCallback = null;

    /**
     * Timer whose end() is logged when the server reply arrives in dereg.
     */
    private KPI kpiBizServer = new KPI("kpiBizServer");

    public EtasDeregister(IfaaBaseInfo ifaaBaseInfo) {
        // With a null argument both fields stay null, so callers must pass a non-null info,
        // because deregInit dereferences ifaaBaseInfo without checking it.
        if (IfaaCommonUtils.isNull(ifaaBaseInfo)){
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        this.ifaaBaseInfo = ifaaBaseInfo;
        ifaaSharedPreferences = new IfaaSharedPreferences(ifaaBaseInfo);

    }

    /**
     * Three checks run in order: authenticator support, then a stored token, then a device id. The
     * first failure returns its own error code and skips the rest. On success the result message
     * carries the request JSON for the caller to send to the server.
     */
    public EtasResult deregInit(){

        MyLog.debug("开始检查注册环境");
        MyLog.debug("开始检查是否支持IFAA");
        if(!ifaaBaseInfo.getAuthenticator().isSupported()){
            String errMsg = "当前系统不支持IFAA";
            MyLog.error(errMsg);
            return new EtasResult(IFAAErrorCodeEnum.STATUS_NOT_SUPPORT, errMsg);
        }

        // Stored in the field rather than a local so that onResult can still return the token
        // after the saved copy is cleared.
        ifaaToken = ifaaSharedPreferences.getIfaaToken();
        // A blank token means nothing is registered locally, so there is nothing to deregister.
        if (CommonUtils.isBlank(ifaaToken)) {
            String errMsg = "本地为未注册状态";
            MyLog.error(errMsg);
            return new EtasResult(IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, errMsg);
        }
        String deviceId = ifaaBaseInfo.getAuthenticator().getDeviceId();
        if (CommonUtils.isBlank(deviceId)) {
            String errMsg = "TEE 错误:deviceId == null";
            MyLog.error(errMsg);
            return new EtasResult(IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR, errMsg);
        }

        // The outer envelope carries the action "request/unregister" plus transaction id, payload
        // and type copied from the base info.
        IfaaServerRequest ifaaServerRequest = new IfaaServerRequest();
        ifaaServerRequest.setAction("request/unregister");
        ifaaServerRequest.setVersion(ifaaBaseInfo.getRequestVersion());
        Transaction transaction = new Transaction();
        transaction.setId(ifaaBaseInfo.getTransactionID());
        transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
        transaction.setType(ifaaBaseInfo.getTransactionType());
        ifaaServerRequest.setTransaction(transaction);

        // The inner ifaa section identifies what is being deregistered: token, user, app id,
        // device id and auth type.
        IfaaRequest ifaaRequest = new IfaaRequest();
        ifaaRequest.setVersion(ifaaBaseInfo.getIfaaVersion());
        ifaaRequest.setToken(ifaaToken);
        ifaaRequest.setUserid(ifaaBaseInfo.getUserID());
        ifaaRequest.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext().getApplicationContext()));
        ifaaRequest.setDeviceid(ifaaBaseInfo.getAuthenticator().getDeviceId());
        ifaaRequest.setAuthType(ifaaBaseInfo.getAuthType().getValue());
        // The authenticator data is fetched with a null second argument and Base64-encoded with
        // DEFAULT flags, which insert line breaks, before it goes into the message field.
        String authData = AuthenticatorManager.getAuthData(ifaaBaseInfo.getContext(),null);
        authData = Base64.encodeToString(authData.getBytes(), Base64.DEFAULT);
        ifaaRequest.setMessage(authData);

        ifaaServerRequest.setIfaa(ifaaRequest);


        String ifaaRequestData = ifaaServerRequest.toJson();
        MyLog.debug( "注销请求 ifaaRequestData is : \n" + ifaaRequestData);
        return new EtasResult(IFAAErrorCodeEnum.SUCCESS, ifaaRequestData);
    }

    /**
     * 通信返回数据本地处理 response
     *
     * @param ifaaMsg 通信客户端返回数据
     */
    public void dereg(String ifaaMsg, EtasAuthenticatorCallback ifaaAuthenticatorCallback) {
        // This stays null only when the reply is handed to the authenticator; in that case the
        // final result arrives later through onResult instead of at the end of this method.
        EtasResult etasResult = null;
        this.ifaaAuthenticatorCallback = ifaaAuthenticatorCallback;
        MyLog.info(kpiBizServer.end());
        MyLog.debug("服务器返回数据 ： " + ifaaMsg);
        if (ifaaMsg == null) {
            String errMsg = "返回数据 ifaaMsg 为空";
            MyLog.error(errMsg);
            etasResult = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
        } else {
            // A null parse result is reported below as SERVER_ERROR, with the raw reply included
            // in the message.
            IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(ifaaMsg);

            if (ifaaServerResponse == null) {
                String errMsg = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + ifaaMsg;
                MyLog.error(errMsg);
                etasResult = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
            } else {
                IfaaResponse ifaaResponse = ifaaServerResponse.getIfaa();
                if (ifaaResponse == null) {
                    String errMsg = "ifaaServerResponse.ifaa == null ";
                    MyLog.error(errMsg);
                    etasResult = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                } else {
                    MyLog.debug("ifaa.code = " + ifaaResponse.getCode());
                    // Seven specific server rejection codes each map to their own client error
                    // enum and carry the server's message. Any other code falls through to the
                    // generic check in the final else.
                    if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IFAAErrorCodeEnum.POLICY_REJECTED, errMsg);
                    } else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()) {
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IFAAErrorCodeEnum.USER_REJECTED, errMsg);
                    } else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()) {
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, errMsg);
                    } else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()) {
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, errMsg);
                    }  else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()) {
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, errMsg);
                    }  else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_KEY_NOT_FOUND.getValue()) {
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IFAAErrorCodeEnum.DEVICE_KEY_NOT_FOUND, errMsg);
                    }  else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_PROTECT_PAYLOAD_NOT_MATCH.getValue()) {
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IFAAErrorCodeEnum.PROTECT_PAYLOAD_NOT_MATCH, errMsg);
                    }
                     else {
                        // checkIfaaResponseCode decides whether the code counts as success, and
                        // failing codes become SERVER_ERROR. A token-not-found code also wipes the
                        // local token, so the device reads as unregistered, matching the server.
                        if (!Common.checkIfaaResponseCode(ifaaResponse.getCode())) {
                            String errMsg = ifaaResponse.getMessage();
                            if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_TOKEN_NOT_FOUND.getValue()) {
                                errMsg = "服务器端尚未注册，请注册后再发起注销操作 (清空token)";
                                MyLog.error(errMsg);
                                // Saving null clears the token, so the next deregInit stops at the
                                // not-registered check.
                                new IfaaSharedPreferences(ifaaBaseInfo).saveIfaaToken(null);
                            }
                            MyLog.error("服务器错误 ： " + errMsg);
                            etasResult = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                        } else {
                            String ifaaMessageBase64 = ifaaResponse.getMessage();
                            MyLog.debug("ifaaMessageBase64 = " + ifaaMessageBase64);
                            // A success code with no message gives the authenticator nothing to
                            // process, so it is reported as SERVER_ERROR.
                            if (ifaaMessageBase64 == null) {
                                String errMsg = "ifaaMessageBase64 == null ";
                                MyLog.error(errMsg);
                                etasResult = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                            } else {
                                // Decodes the Base64 payload. Malformed input makes Base64.decode
                                // throw IllegalArgumentException, which this method does not
                                // catch. An empty decoded string is treated as missing data.
                                String ifaaMessage = new String(Base64.decode(ifaaMessageBase64, Base64.DEFAULT));
                                MyLog.debug("ifaaMessage : " + ifaaMessage);
                                if ("".equals(ifaaMessage)) {
                                    String errMsg = "ifaaMessage == null ";
                                    MyLog.error(errMsg);
                                    etasResult = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                                } else {
                                    // Only for PIN and gesture auth types, the locally saved
                                    // password handle is removed before the authenticator
                                    // processes the server message. Fingerprint and face skip this
                                    // step.
                                    if(ifaaBaseInfo.getAuthType().getValue() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN.getValue()
                                            || ifaaBaseInfo.getAuthType().getValue() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_GESTURE.getValue()){
                                        PwdHandleManager pwdHandleManager = new PwdHandleManager(ifaaBaseInfo.getContext(),ifaaBaseInfo.getAuthType().getValue(),ifaaBaseInfo.getTransactionType(),ifaaBaseInfo.getUserID());
                                        pwdHandleManager.removedPasswordHandle();
                                    }//删除本地保存的密码句柄

                                    // The decoded server text is wrapped in an authenticator
                                    // message and processed with this object as the callback, so
                                    // the outcome is delivered to onResult rather than returned
                                    // here.
                                    AuthenticatorMessage authenticatorMessage = new AuthenticatorMessage(4, 2);
                                    authenticatorMessage.setData(ifaaMessage);
                                    ifaaBaseInfo.getAuthenticator().process(authenticatorMessage,this);

                                }
                            }

                        }
                    }
                }
            }
        }
        // Only failures found synchronously are delivered here; the path that hands off to the
        // authenticator leaves etasResult null.
        if (etasResult !=null){
            ifaaAuthenticatorCallback.onResult(etasResult);
        }
    }


    @Override
    public void onStatus(int status) {
        MyLog.debug("注销 status : " + status);
    }

    @Override
    public void onResult(AuthenticatorResponse authenticatorResponse) {

        ifaaSharedPreferences.saveIfaaToken(null);
        EtasResult etasResult;
        if(authenticatorResponse.getResult() == 100){
            etasResult = new EtasResult(IFAAErrorCodeEnum.SUCCESS,ifaaToken);
            MyLog.debug("注销成功 ：）");
        }else{
            String errMsg = "注销失败 ： " + authenticatorResponse.getErrorMessage();
            MyLog.error(errMsg);
            etasResult = new EtasResult(IFAAErrorCodeEnum.CLIENT_ERROR, errMsg);
        }
        ifaaAuthenticatorCallback.onResult(etasResult);
    }
}
