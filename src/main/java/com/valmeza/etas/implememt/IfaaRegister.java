/*
 * Runs the client side of a two-round IFAA registration. start checks device support, enrolment
 * and the device id, then sends a request/register message carrying the authenticator's auth data
 * to the configured URL. The server reply arrives in onCompeleted tagged REG_GETREQ, and its
 * decoded message is handed to the authenticator. The authenticator reports progress through
 * onStatus and its outcome through onResult. A successful result is posted as response/register,
 * and the REG_SENDRESP reply yields a token that is stored before onOK is called; failures go to
 * onError on the register callback, with the optional default fingerprint UI mirroring the same
 * status codes.
 */
package com.valmeza.etas.implememt;

import android.util.Base64;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaCommon.AuthStatusCode;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;
import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.activity.FingerPrintAuthActivity;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.valmeza.etas.callback.IfaaRegisterCallback;
import com.valmeza.etas.implememt.Common.IFAA_RESPONSE_CODES;
import com.valmeza.etas.model.json.Attestation;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.model.json.Tbs;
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
import com.zenletra.sdk.util.CommonUtils;

/**
 * Serves as both the HTTP callback for its own two requests and the authenticator callback, so one
 * instance carries the whole exchange; the fields are set once in the constructor and read by
 * every later step.
 */
public class IfaaRegister extends Thread implements IfaaHttpCallback, AuthenticatorCallback {
    private IfaaRegisterCallback ifaaRegisterCallback = null;
    private IfaaBaseInfo ifaaBaseInfo = null;
    private IfaaClient ifaaClient = null;
    
    /**
     * Times each server round trip. It is started just before each send and ended, with the result
     * logged, at the top of onCompeleted.
     */
    private KPI kpiBizServer = new KPI("kpiBizServer");

    /**
     * Both ifaaBaseInfo and the callback must be non-null. If either is missing, the constructor
     * only logs and returns, and all three fields stay null, including the client.
     */
    public IfaaRegister(IfaaBaseInfo ifaaBaseInfo, IfaaRegisterCallback ifaaRegisterCallback, IfaaClient ifaaClient) {
        if (IfaaCommonUtils.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        if (IfaaCommonUtils.isNull(ifaaRegisterCallback)) {
            MyLog.error("传入参数错误, ifaaRegisterCallback == null");
            return;
        }
        this.ifaaRegisterCallback = ifaaRegisterCallback;
        this.ifaaBaseInfo = ifaaBaseInfo;
        if (ifaaClient == null) {
        	MyLog.debug("用 sdk 自带的 IfaaClientImpl");
			this.ifaaClient = new IfaaClientImpl();
		} else {
			MyLog.debug("用自定义的 IfaaClientImpl");
			this.ifaaClient = ifaaClient;
		}
    }

    /**
     * Overrides Thread.start without calling super.start, so no new thread is created: the checks
     * and request building run on the caller's thread. The request is then handed to
     * IfaaCommonUtils.ifaaClientExcute with this instance as callback. Each failing check reports
     * one onError and stops before any network call, and synchronized serializes concurrent calls
     * on one instance.
     */
    public synchronized void start() {
        MyLog.debug("开始检查注册环境");

        MyLog.debug("开始检查是否支持IFAA");
        if (!ifaaBaseInfo.getAuthenticator().isSupported()) {
            String ERRORMSG = "当前系统不支持IFAA";
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.STATUS_NOT_SUPPORT, ERRORMSG);
            return;
        }
        MyLog.debug("当前系统支持 IFAA :)");
        MyLog.debug("开始检查当前系统是否有录入指纹");
        if (!ifaaBaseInfo.getAuthenticator().hasEnrolled()) {
            String ERRORMSG = "此设备没有录入指纹，请录入指纹后继续，可引导用户跳转到指纹录入界面";
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.STATUS_NOT_ENROLLED, ERRORMSG);
            return;
        }
        // A blank device id is reported as a TEE error. It is checked after support and enrolment,
        // so those more specific causes are reported first.
        if (CommonUtils.isBlank(ifaaBaseInfo.getAuthenticator().getDeviceId())) {
            String ERRORMSG = "TEE 错误:deviceId == null";
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR, ERRORMSG);
            return;
        }
        
        // The authenticator's auth data is Base64-encoded into the inner message field; the
        // DEFAULT flag inserts line breaks into long output.
        String authData = AuthenticatorManager.getAuthData(ifaaBaseInfo.getContext(), null);
        MyLog.debug("authData = " + authData);
        String authDataBase64 = Base64.encodeToString(authData.getBytes(), Base64.DEFAULT);
        	
        // The outer envelope carries action, request version and the transaction taken from
        // ifaaBaseInfo. The inner ifaa object below carries IFAA version, auth type, user and app
        // id.
        IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
        ifaawsRequest.setAction("request/register");
        ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());
        Transaction transaction = new Transaction();
        transaction.setId(ifaaBaseInfo.getTransactionID());
        transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
        transaction.setType(ifaaBaseInfo.getTransactionType());
        ifaawsRequest.setTransaction(transaction);

        IfaaRequest ifaaRequest = new IfaaRequest();
        ifaaRequest.setVersion(ifaaBaseInfo.getIfaaVersion());
        ifaaRequest.setAuthType(ifaaBaseInfo.getAuthType().getValue());
        ifaaRequest.setUserid(ifaaBaseInfo.getUserID());
        ifaaRequest.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext()));
        ifaaRequest.setMessage(authDataBase64);
        
        ifaawsRequest.setIfaa(ifaaRequest);

        String ifaawsRequestStr = ifaawsRequest.toJson();
        MyLog.debug("注册请求 ifaawsRequestStr is : \n" + ifaawsRequestStr);
        
        // Tagging the request with REG_GETREQ is what makes onCompeleted take the first-round
        // branch when the reply arrives.
        IfaaRequestBaseInfo ifaaRequestBaseInfo = new IfaaRequestBaseInfo(ifaawsRequestStr,
                IfaaCommon.IFAAProcess.REG_GETREQ);
        ifaaRequestBaseInfo.setUrl(ifaaBaseInfo.getUrl());
        kpiBizServer.start("注册请求 ");
        IfaaCommonUtils.ifaaClientExcute(ifaaClient, ifaaRequestBaseInfo, this);
    }

    @Override
    public void run() {
        super.run();
    }

    /**
     * Handles the replies of both rounds, told apart by ifaaProcess. Checks run in a fixed order:
     * HTTP status 200, non-null body, parsable JSON and a present ifaa object. Next come the five
     * rejection codes shared by both rounds, and only then the round-specific branch.
     */
    @Override
    public void onCompeleted(int status, String info, IfaaCommon.IFAAProcess ifaaProcess) {
    	MyLog.info(kpiBizServer.end());
    	// For the second round the completed status is sent before any check. RESULT_COMPLETED
    	// therefore reaches the callback and the default UI even when the reply then turns out to
    	// be an error.
    	if (ifaaProcess == IfaaCommon.IFAAProcess.REG_SENDRESP) {
            MyLog.debug("认证结束");
            AuthStatusCode authStatusCode = AuthStatusCode.RESULT_COMPLETED;
            ifaaRegisterCallback.onStatus(authStatusCode);
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, true);
            }
        }
        MyLog.debug(ifaaProcess + " 服务器返回数据 ： " + info);
        MyLog.debug(ifaaProcess + " 服务器返回status ： " + status);

        // Any status other than 200, including other 2xx codes, is a network error, and the raw
        // body is passed on as the message.
        if (status != 200) {
            MyLog.error(ifaaProcess + " 错误，错误信息如下 ： \n" + info);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.NETWORK_ERROR,  info);
            return;
        }

        if (info == null) {
            String ERRORMSG = "返回数据 info 为空";
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.SERVER_ERROR, ERRORMSG);
            return;
        }

        IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(info);
        if (ifaaServerResponse == null) {
            String ERRORMSG = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + info;
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.SERVER_ERROR, ERRORMSG);
            return;
        }

        IfaaResponse ifaaResponse = ifaaServerResponse.getIfaa();
        if (ifaaResponse == null) {
            String ERRORMSG = "ifaaServerResponse.ifaa == null ";
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.SERVER_ERROR, ERRORMSG);
            return;
        }

        MyLog.debug("ifaa.code = " + ifaaResponse.getCode());

        // These rejection codes are matched before the round is examined, so they end either round
        // with the server's own message under a matching error enum.
        if (ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {
            String ERRORMSG = ifaaResponse.getMessage();
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.POLICY_REJECTED, ERRORMSG);
            return;
        }
        if (ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()) {
            String ERRORMSG = ifaaResponse.getMessage();
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.USER_REJECTED, ERRORMSG);
            return;
        }
        if (ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()) {
            String ERRORMSG = ifaaResponse.getMessage();
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, ERRORMSG);
            return;
        }
        if (ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()) {
            String ERRORMSG = ifaaResponse.getMessage();
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, ERRORMSG);
            return;
        }
        if (ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()) {
            String ERRORMSG = ifaaResponse.getMessage();
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, ERRORMSG);
            return;
        }

        if (ifaaProcess == IfaaCommon.IFAAProcess.REG_GETREQ) {
            // Codes accepted by Common.checkIfaaResponseCode continue. Any other code not caught
            // above becomes a generic server error carrying the server message.
            if (Common.checkIfaaResponseCode(ifaaResponse.getCode())) {
                String ifaaMessageBase64 = ifaaResponse.getMessage();
                MyLog.debug("ifaaMessageBase64 = " + ifaaMessageBase64);
                if (ifaaMessageBase64 == null) {
                    String ERRORMSG = "ifaaMessageBase64 == null ";
                    MyLog.error(ERRORMSG);
                    ifaaRegisterCallback.onError(IFAAErrorCodeEnum.SERVER_ERROR, ERRORMSG);
                    return;
                }
                // The server message is Base64 text. If it decodes to an empty string, the round
                // fails as a server error before the authenticator is touched.
                String ifaaMessage = new String(Base64.decode(ifaaMessageBase64, Base64.DEFAULT));
                MyLog.debug("ifaaMessage : " + ifaaMessage);
                if ("".equals(ifaaMessage)) {
                    String ERRORMSG = "ifaaMessage == null ";
                    MyLog.error(ERRORMSG);
                    ifaaRegisterCallback.onError(IFAAErrorCodeEnum.SERVER_ERROR, ERRORMSG);
                    return;
                }

                // The decoded message, user, transaction type and auth type go to the
                // authenticator with this instance as callback. From here control resumes in
                // onStatus and onResult, not in this method.
                AuthenticatorMessage authenticatorMessage = new AuthenticatorMessage(2, 2);
                // 把从服务器获取的AuthDeta塞进去
                authenticatorMessage.setData(ifaaMessage);
                authenticatorMessage.setUserId(ifaaBaseInfo.getUserID());
                authenticatorMessage.setTransType(ifaaBaseInfo.getTransactionType());
                authenticatorMessage.setAuthType(ifaaBaseInfo.getAuthType());
                ifaaBaseInfo.getAuthenticator().process(authenticatorMessage, this);
            } else {
                MyLog.error("服务器错误 ： " + ifaaResponse.getMessage());
                ifaaRegisterCallback.onError(IFAAErrorCodeEnum.SERVER_ERROR, ifaaServerResponse.getIfaa().getMessage());
            }
        } else if (ifaaProcess == IfaaCommon.IFAAProcess.REG_SENDRESP) {
            if (Common.checkIfaaResponseCode(ifaaResponse.getCode())) {
                IfaaSharedPreferences ifaaSharedPreferences = new IfaaSharedPreferences(ifaaBaseInfo);

                // The token comes from the reply's top-level field when that is not blank.
                // Otherwise it is taken from attestation.tbs, which is Base64-encoded JSON whose
                // ifaa object holds the token, and each missing layer ends the round with a server
                // error.
                String ifaaToken = ifaaResponse.getToken();
                if (CommonUtils.isBlank(ifaaToken)) {
                    MyLog.debug("从 attestation 中获取 token");
                    Attestation attestation = ifaaResponse.getAttestation();
                    if (attestation == null) {
                        String ERRORMSG = "ifaa.attestation == null ";
                        MyLog.error(ERRORMSG);
                        ifaaRegisterCallback.onError(IFAAErrorCodeEnum.SERVER_ERROR, ERRORMSG);
                        return;
                    }
                    String tbsJsonBase64 = attestation.getTbs();
                    if (CommonUtils.isBlank(tbsJsonBase64)) {
                        String ERRORMSG = "tbs 字段内容为空";
                        MyLog.error(ERRORMSG);
                        ifaaRegisterCallback.onError(IFAAErrorCodeEnum.SERVER_ERROR, ERRORMSG);
                        return;
                    }
                    String tbsJsonStr = new String(Base64.decode(tbsJsonBase64.getBytes(), Base64.DEFAULT));
                    Tbs tbs = Tbs.fromJson(tbsJsonStr);
                    if (tbs == null) {
                        String ERRORMSG = "反序列化 tbs 失败";
                        MyLog.error(ERRORMSG);
                        ifaaRegisterCallback.onError(IFAAErrorCodeEnum.SERVER_ERROR, ERRORMSG);
                        return;
                    }
                    // Only a null token is rejected here. Unlike the top-level check, a blank
                    // token from tbs is accepted and saved.
                    ifaaToken = tbs.getIfaa().getToken();
                    if (ifaaToken == null) {
                        String ERRORMSG = "tbs.ifaa.token 字段内容为空";
                        MyLog.error(ERRORMSG);
                        ifaaRegisterCallback.onError(IFAAErrorCodeEnum.SERVER_ERROR, ERRORMSG);
                        return;
                    }
                }
                MyLog.debug("ifaaToken 已获取");

                // The token is stored before onOK, so code run from onOK can already read it from
                // the shared preferences.
                ifaaSharedPreferences.saveIfaaToken(ifaaToken);
                ifaaRegisterCallback.onOK(ifaaServerResponse);

            } else {
                ifaaRegisterCallback.onError(IFAAErrorCodeEnum.SERVER_ERROR, ifaaServerResponse.getIfaa().getMessage());
            }

        } else {
            // Any process tag other than the two registration rounds is reported as a client
            // error.
            String ERRORMSG = "传入的 ifaaProcess 有误， ifaaProcess = " + ifaaProcess;
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onError(IFAAErrorCodeEnum.CLIENT_ERROR, ERRORMSG);
            return;
        }
    }


    /**
     * Translates the authenticator's progress codes into AuthStatusCode for the callback and, when
     * enabled, the default UI: 1 becomes STATUS_WAITING_FOR_INPUT, 2 STATUS_INPUTTING, 103
     * STATUS_NO_MATCH and 100 RESULT_SUCCESS. Any other code is logged and dropped, so neither
     * receiver sees it.
     */
    @Override
    public void onStatus(int status) {
        MyLog.debug("注册 status : " + status);
        AuthStatusCode authStatusCode = null;
        if (status == 1) {
            authStatusCode = AuthStatusCode.STATUS_WAITING_FOR_INPUT;
        } else if (status == 2) {
            authStatusCode = AuthStatusCode.STATUS_INPUTTING;
        } else if (status == 103) {
            authStatusCode = AuthStatusCode.STATUS_NO_MATCH;
        } else if (status == 100) {
            authStatusCode = AuthStatusCode.RESULT_SUCCESS;
        } else {
            MyLog.error("未知状态码 ： " + status);
            return;
        }
        ifaaRegisterCallback.onStatus(authStatusCode);
        if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
            FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, true);
        }
    }

    /**
     * Ends the fingerprint step. Result 100 is the only success and leads to the second round;
     * every other result reports its own status, then RESULT_COMPLETED, then one onError. Result
     * 100 also falls into the final else branch, but the enum and message set there are discarded
     * by the check further down.
     */
    @Override
    public void onResult(AuthenticatorResponse response) {
        MyLog.debug("注册 AUTH Result : " + response.getResult());
        IFAAErrorCodeEnum ifaaErrorCodeEnum = null;
        String ERRORMSG = "";
        if (response.getResult() == 103) {
            ifaaRegisterCallback.onStatus(AuthStatusCode.RESULT_FAIL);
            ifaaErrorCodeEnum = IFAAErrorCodeEnum.STATUS_RESULT_AUTH_FAIL;
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, AuthStatusCode.RESULT_FAIL, true);
            }
            ERRORMSG = "系统指纹验证失败";
        } else if (response.getResult() == 102) {//指纹认证时需要根据Result返回状态进行处理
            AuthStatusCode authStatusCode = AuthStatusCode.RESULT_CANCELED;
            ifaaErrorCodeEnum = IFAAErrorCodeEnum.STATUS_RESULT_CANCELED;
            ERRORMSG = "认证操作已被取消";
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                // A cancel counts as fallback only with the default UI and only when the activity
                // has raised its flag. The flag is cleared here so a later plain cancel is not
                // reported as fallback again.
                if (FingerPrintAuthActivity.getIsfailback()) {
                    authStatusCode = AuthStatusCode.RESULT_FALLBACK;
                    ifaaErrorCodeEnum = IFAAErrorCodeEnum.STATUS_RESULT_FALLBACK;
                    FingerPrintAuthActivity.setIsfailback(false);
                    ERRORMSG = "认证操作已被取消并跳转到其他操作";
                }
            }
            // The cancel or fallback status goes only to the callback. The default UI learns of it
            // only through the RESULT_COMPLETED sent below.
            ifaaRegisterCallback.onStatus(authStatusCode);
        } else if (response.getResult() == 129) {
            ifaaRegisterCallback.onStatus(AuthStatusCode.RESULT_SYSTEMBLOCK);
            ifaaErrorCodeEnum = IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK;
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, AuthStatusCode.RESULT_SYSTEMBLOCK, true);
            }
            ERRORMSG = "连续多次校验失败，指纹校验被暂时锁定";
        } else if (response.getResult() == 113) {//指纹认证时需要根据Result返回状态进行处理
            ifaaRegisterCallback.onStatus(AuthStatusCode.RESULT_TIMEOUT);
            ifaaErrorCodeEnum = IFAAErrorCodeEnum.STATUS_RESULT_TIMEOUT;
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, AuthStatusCode.RESULT_TIMEOUT, true);
            }
            ERRORMSG = "认证超时";
        } else if (response.getResult() == 405) {
            MyLog.error("错误 ： RESULT_TEE_INVOKE_RETURN_NULL");
            ifaaErrorCodeEnum = IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
            ERRORMSG = "TEE调用返回空";
        } else {
            ifaaErrorCodeEnum = IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
            ERRORMSG = "错误 : TEE 认证失败. 错误信息为 " + response.getErrorMessage();
        }

        // For failures RESULT_COMPLETED always follows the specific status. For example, result
        // 103 gives RESULT_FAIL, then RESULT_COMPLETED, then onError with STATUS_RESULT_AUTH_FAIL
        // and the failed-verification message.
        if (response.getResult() != 100) {
            MyLog.error(ERRORMSG);
            ifaaRegisterCallback.onStatus(AuthStatusCode.RESULT_COMPLETED);
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, AuthStatusCode.RESULT_COMPLETED, true);
            }
            ifaaRegisterCallback.onError(ifaaErrorCodeEnum, ERRORMSG);
            return;
        }

        // The authenticator's response data is Base64-encoded in the same way as the first round's
        // auth data and becomes the message of a response/register request.
        String responseData = response.getData();
        MyLog.debug("responseData : " + responseData);
        String responseDataBase64 = Base64.encodeToString(responseData.getBytes(), Base64.DEFAULT);

        IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
        ifaawsRequest.setAction("response/register");
        ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());
        Transaction transaction = new Transaction();
        transaction.setId(ifaaBaseInfo.getTransactionID());
        transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
        transaction.setType(ifaaBaseInfo.getTransactionType());
        ifaawsRequest.setTransaction(transaction);

        // Only user, app id and message are set in this inner object; the IFAA version and auth
        // type sent in the first round are not repeated.
        IfaaRequest ifaaRequest = new IfaaRequest();
        ifaaRequest.setUserid(ifaaBaseInfo.getUserID());
        ifaaRequest.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext()));
        ifaaRequest.setMessage(responseDataBase64);

        ifaawsRequest.setIfaa(ifaaRequest);

        String ifaaRequestData  = ifaawsRequest.toJson();
        MyLog.info("注册响应 ifaaRequestData is : \n" + ifaaRequestData);
        
        // REG_SENDRESP routes the reply to the token branch of onCompeleted. The KPI timer is
        // restarted, so the logged time covers only this round.
        IfaaRequestBaseInfo ifaaRequestBaseInfo = new IfaaRequestBaseInfo(ifaaRequestData,
                IfaaCommon.IFAAProcess.REG_SENDRESP);
        ifaaRequestBaseInfo.setUrl(ifaaBaseInfo.getUrl());
        kpiBizServer.start("注册响应 ");
        IfaaCommonUtils.ifaaClientExcute(ifaaClient, ifaaRequestBaseInfo, this);
    }
}
