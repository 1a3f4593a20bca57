/*
 * Runs a three-step device registration against a server and a local authenticator. regInit checks
 * support, enrollment, camera permission for face and the device id, then returns a
 * "request/register" JSON payload. register parses the server's reply, maps its error codes to
 * results, decodes the Base64 message and passes it to the authenticator with this object as
 * callback; onStatus and onResult then turn authenticator events into callback statuses and, on
 * result 100, build the "response/register" payload. regFinish parses the final reply, finds the
 * token, optionally processes an unregistration message, saves the token and returns the id.
 * register must run first, because it stores the callback that onStatus, onResult and authAgain
 * rely on.
 */
package com.valmeza.etas.biz;

import static com.valmeza.etas.implememt.Common.checkIfaaResponseCode;
import static com.valmeza.etas.utils.IfaaCommonUtils.isNull;
import static com.zenletra.sdk.util.CommonUtils.isBlank;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaBaseInfo.IFAAAuthTypeEnum;
import com.valmeza.etas.IfaaCommon.AuthStatusCode;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;
import com.valmeza.etas.activity.FaceAuthActivity;
import com.valmeza.etas.activity.FingerPrintAuthActivity;
import com.valmeza.etas.implememt.Common.IFAA_RESPONSE_CODES;
import com.valmeza.etas.model.json.Attestation;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.model.json.Tbs;
import com.valmeza.etas.model.json.Transaction;
import com.valmeza.etas.utils.GsonUtil;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.IfaaSharedPreferences;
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
 * Acts as its own AuthenticatorCallback: register and authAgain pass this instance to the
 * authenticator, so results come back through onStatus and onResult below.
 */
public class EtasRegister implements AuthenticatorCallback {

    /**
     * Decoded server message that register hands to the authenticator; authAgain sends it again.
     * It stays null until register reaches the authenticator step.
     */
    private String ifaaRegMessage;

    private IfaaBaseInfo ifaaBaseInfo = null;
    /**
     * Set by register. onStatus and onResult call it without a null check, so they depend on
     * register having run first; only sendAuthStatusCodeComplete checks for null.
     */
    private EtasAuthenticatorCallback ifaaAuthenticatorCallback = null;
    /**
     * Same reference as this once the constructor completes; register passes it to the
     * authenticator.
     */
    private EtasRegister self = null;

    /**
     * A null argument is only logged, and every field stays null; all public methods read
     * ifaaBaseInfo, so a non-null value is a precondition.
     */
    public EtasRegister(IfaaBaseInfo ifaaBaseInfo) {
        // Returns early instead of throwing, so callers get no signal here that construction
        // failed.
        if (isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        this.ifaaBaseInfo = ifaaBaseInfo;
        this.self = this;
    }


    /**
     * 注册流程第一步 - 初始化以获取注册请求消息
     *
     * @return 初始化结果, 成功时 errorMsg 为注册请求信息
     */
    public EtasResult regInit() {
        // Each check below assigns result exactly once; the camera permission check is the only
        // branch that returns directly.
        EtasResult result;
        MyLog.debug("开始检查是否支持IFAA");
        // Checks run in a fixed order: support first, then enrollment, then camera permission for
        // face only, then device id. The first failure decides the error code.
        if (!ifaaBaseInfo.getAuthenticator().isSupported()) {
            String errMsg = "当前系统不支持IFAA";
            MyLog.error(errMsg);
            result = new EtasResult(IFAAErrorCodeEnum.STATUS_NOT_SUPPORT, errMsg);
        } else {
            MyLog.debug("开始检查当前系统是否有录入指纹或人脸");
            if (!ifaaBaseInfo.getAuthenticator().hasEnrolled()) {
                // Stays null for auth types other than fingerprint and face, so the error result
                // then carries a null message.
                String errMsg = null;
                if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    errMsg = "此设备没有录入指纹，请录入指纹后继续，可引导用户跳转到指纹录入界面";
                } else if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                    errMsg = "此设备没有录入人脸，请录入人脸后继续，可引导用户跳转到人脸录入界面";
                }
                MyLog.error(errMsg);
                result = new EtasResult(IFAAErrorCodeEnum.STATUS_NOT_ENROLLED, errMsg);
            } else {
                if (IFAAAuthTypeEnum.AUTHTYPE_FACE == ifaaBaseInfo.getAuthType()) {
                    // Only face registration needs the camera permission; fingerprint, PIN and
                    // gesture skip this check.
                    if (!IfaaCommonUtils.checkPermission(ifaaBaseInfo.getContext().getApplicationContext(), Manifest.permission.CAMERA)) {
                        return new EtasResult(IFAAErrorCodeEnum.PERMISSION_DENIED, "尚未获得 android.permission.CAMERA 权限");
                    }
                }
                // The auth data is fetched before the device id is checked, so it is computed even
                // when the device id turns out to be blank.
                String authData = AuthenticatorManager.getAuthData(ifaaBaseInfo.getContext(), null);
                MyLog.debug("authData = " + authData);
                // getBytes uses the platform default charset, and Base64.DEFAULT inserts line
                // breaks into long output; the server must accept that form.
                String authDataBase64 = Base64.encodeToString(authData.getBytes(), Base64.DEFAULT);
                // A blank device id is reported as a TEE error, because the request below cannot
                // be built without it.
                if (CommonUtils.isBlank(ifaaBaseInfo.getAuthenticator().getDeviceId())) {
                    String errMsg = "TEE 错误:deviceId == null";
                    MyLog.error(errMsg);
                    result = new EtasResult(IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR, errMsg);
                } else {
                    // The outer envelope holds the action, request version and transaction (id,
                    // payload, type); the inner ifaa object holds the IFAA version, auth type,
                    // user, device, app id and the Base64 auth data.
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
                    ifaaRequest.setDeviceid(ifaaBaseInfo.getAuthenticator().getDeviceId());
                    ifaaRequest.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext()));
                    ifaaRequest.setMessage(authDataBase64);
                    ifaawsRequest.setIfaa(ifaaRequest);
                    String ifaawsRequestStr = ifaawsRequest.toJson();
                    MyLog.debug("注册请求 ifaawsRequestStr is : \n" + ifaawsRequestStr);
                    // On success the errMsg slot carries the JSON request, not an error text.
                    result = new EtasResult(IFAAErrorCodeEnum.SUCCESS, ifaawsRequestStr);
                }
            }
        }
        return result;
    }

    /**
     * 注册流程-第二步
     *
     * @param ifaaMsg 服务器返回的注册请求消息
     * @param ifaaAuthenticatorCallback 回调函数
     */
    public void register(String ifaaMsg, EtasAuthenticatorCallback ifaaAuthenticatorCallback) {
        // Stays null on the path that reaches the authenticator, so the final check only sends
        // errors to the callback from this method.
        EtasResult result = null;
        // Stored before any validation, so even the error results below can be delivered to it.
        this.ifaaAuthenticatorCallback = ifaaAuthenticatorCallback;
        MyLog.debug("服务器返回数据 ： " + ifaaMsg);
        // Null, unparsable input and a missing ifaa object are each reported as SERVER_ERROR, with
        // different messages.
        if (ifaaMsg == null) {
            String errMsg = "返回数据 ifaaMsg 为空";
            MyLog.error(errMsg);
            result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
        } else {
            IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(ifaaMsg);
            if (ifaaServerResponse == null) {
                String errMsg = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + ifaaMsg;
                MyLog.error(errMsg);
                result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
            } else {
                IfaaResponse ifaaResponse = ifaaServerResponse.getIfaa();
                if (ifaaResponse == null) {
                    String errMsg = "ifaaServerResponse.ifaa == null ";
                    MyLog.error(errMsg);
                    result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                } else {
                    MyLog.debug("ifaa.code = " + ifaaResponse.getCode());
                    // Each known rejection code maps one to one to an error enum and carries the
                    // server's message. These are tested before checkIfaaResponseCode, so a
                    // matching code never reaches the success branch.
                    if (ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.POLICY_REJECTED, errMsg);
                    } else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.USER_REJECTED, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_AUTHENTICATOR_DISABLE.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.AUTHENTICATOR_DISABLE, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_AUTHENTICATOR_NOT_FOUND.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.AUTHENTICATOR_NOT_FOUND, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_KEY_NOT_FOUND.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.DEVICE_KEY_NOT_FOUND, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_PROTECT_PAYLOAD_NOT_MATCH.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.PROTECT_PAYLOAD_NOT_MATCH, errMsg);
                    }else if (checkIfaaResponseCode(ifaaResponse.getCode())) {
                        String ifaaMessageBase64 = ifaaResponse.getMessage();
                        MyLog.debug("ifaaMessageBase64 = " + ifaaMessageBase64);
                        if (ifaaMessageBase64 == null) {
                            String errMsg = "ifaaMessageBase64 == null ";
                            MyLog.error(errMsg);
                            result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                        } else {
                            // The decoded bytes become a String in the platform default charset.
                            String ifaaMessage = new String(Base64.decode(ifaaMessageBase64, Base64.DEFAULT));
                            MyLog.debug("ifaaMessage : " + ifaaMessage);
                            // A message that decodes to an empty string is treated as missing,
                            // even though the Base64 text itself was not null.
                            if ("".equals(ifaaMessage)) {
                                String errMsg = "ifaaMessage == null ";
                                MyLog.error(errMsg);
                                result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                            } else {
                                // Kept before processing so authAgain can send the same message if
                                // the user retries.
                                this.ifaaRegMessage = ifaaMessage;
                                // Built with the same constructor arguments that authAgain uses,
                                // so a retry sends an equivalent message apart from the user,
                                // transaction and auth type set here.
                                AuthenticatorMessage authenticatorMessage = new AuthenticatorMessage(2, 2);
                                authenticatorMessage.setData(ifaaMessage);
                                authenticatorMessage.setUserId(ifaaBaseInfo.getUserID());
                                authenticatorMessage.setTransType(ifaaBaseInfo.getTransactionType());
                                authenticatorMessage.setAuthType(ifaaBaseInfo.getAuthType());
                                // No result is set on this path. The outcome arrives later through
                                // this object's onStatus and onResult.
                                ifaaBaseInfo.getAuthenticator().process(authenticatorMessage, self);
                            }
                        }
                    }else {
                        MyLog.error("服务器错误 ： " + ifaaResponse.getMessage());
                        result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR,
                                ifaaServerResponse.getIfaa().getMessage());
                    }
                }
            }
        }
        // Only errors are reported from here; success is reported later by onResult.
        if (result != null) {
            ifaaAuthenticatorCallback.onResult(result);
        }
    }

    /**
     * 注册流程-第三步
     *
     * @param ifaaMsg 调用服务器注册接口的返回结果, 字符串
     * @return errCode == SUCCESS 表示成功, 此时 errMsg 为包含 id 的 JSON 字符串
     * 其他代表失败, errMsg 为错误提示
     */
    public EtasResult regFinish(String ifaaMsg) {
        EtasResult result;
        MyLog.debug("服务器返回数据 ： " + ifaaMsg);
        // Sends the completed status before any parsing, so the status callback and the default UI
        // get it whichever branch follows, including the failures.
        sendAuthStatusCodeComplete();
        if (ifaaMsg == null) {
            String errMsg = "返回数据 ifaaMsg 为空";
            MyLog.error(errMsg);
            result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
        } else {
            // The validation and error mapping match register, except that the
            // AUTHENTICATOR_DISABLE and AUTHENTICATOR_NOT_FOUND codes are not singled out and go
            // to the checkIfaaResponseCode test.
            IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(ifaaMsg);
            if (ifaaServerResponse == null) {
                String errMsg = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + ifaaMsg;
                MyLog.error(errMsg);
                result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
            } else {
                IfaaResponse ifaaResponse = ifaaServerResponse.getIfaa();
                if (ifaaResponse == null) {
                    String errMsg = "ifaaServerResponse.ifaa == null ";
                    MyLog.error(errMsg);
                    result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                } else {
                    MyLog.debug("code = " + ifaaResponse.getCode());
                    if (ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.POLICY_REJECTED, errMsg);
                    } else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.USER_REJECTED, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_KEY_NOT_FOUND.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.DEVICE_KEY_NOT_FOUND, errMsg);
                    }else if(ifaaResponse.getCode() == IFAA_RESPONSE_CODES.IFAA_ERR_PROTECT_PAYLOAD_NOT_MATCH.getValue()){
                        String errMsg = ifaaResponse.getMessage();
                        MyLog.error(errMsg);
                        result = new EtasResult(IFAAErrorCodeEnum.PROTECT_PAYLOAD_NOT_MATCH, errMsg);
                    }else if (checkIfaaResponseCode(ifaaResponse.getCode())) {
                        // Created before the token is resolved but only used after every token
                        // check passes.
                        IfaaSharedPreferences ifaaSharedPreferences = new IfaaSharedPreferences(ifaaBaseInfo);
                        // A top-level token takes priority. Only when it is blank is the token
                        // read from attestation.tbs, a Base64-encoded JSON document.
                        String ifaaToken = ifaaResponse.getToken();
                        if (isBlank(ifaaToken)) {
                            MyLog.debug("从 attestation 中获取 token");
                            Attestation attestation = ifaaResponse.getAttestation();
                            if (attestation == null) {
                                String errMsg = "ifaa.attestation == null ";
                                MyLog.error(errMsg);
                                result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                                // These early returns give the same SERVER_ERROR results the
                                // single exit would, so skipping the shared return changes
                                // nothing.
                                return result;
                            }
                            String tbsJsonBase64 = attestation.getTbs();
                            if (isBlank(tbsJsonBase64)) {
                                String errMsg = "tbs 字段内容为空";
                                MyLog.error(errMsg);
                                result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                                return result;
                            }
                            // Decodes the tbs text into JSON in the platform default charset
                            // before deserializing it.
                            String tbsJsonStr = new String(Base64.decode(tbsJsonBase64.getBytes(), Base64.DEFAULT));
                            Tbs tbs = Tbs.fromJson(tbsJsonStr);
                            if (tbs == null) {
                                String errMsg = "反序列化 tbs 失败";
                                MyLog.error(errMsg);
                                result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                                return result;
                            }
                            ifaaToken = tbs.getIfaa().getToken();
                            // Only null is rejected here, so an empty token read from tbs still
                            // passes and is saved.
                            if (ifaaToken == null) {
                                String errMsg = "tbs.ifaa.token 字段内容为空";
                                MyLog.error(errMsg);
                                result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                                return result;
                            }
                        }

                        // A blank unRegMsg is only logged. A non-empty one is decoded and given to
                        // the authenticator before the token is saved.
                        String unRegMsgBase64 = ifaaResponse.getUnRegMsg();
                        MyLog.debug("ifaaMessageBase64 = " + unRegMsgBase64);
                        if (isBlank(unRegMsgBase64)) {
                            MyLog.debug("unRegMsgBase64 字段为空第一次注册");
                        } else {
                            String unRegMsg = new String(Base64.decode(unRegMsgBase64, Base64.DEFAULT));
                            // If the field decodes to blank text, the step is skipped and
                            // registration still succeeds.
                            if (isBlank(unRegMsg)) {
                                MyLog.error("unRegMsg 字段解码为空");
                            } else {
                                // The inline callback only logs status and result. Nothing waits
                                // for this step, so the token is saved and success returned
                                // whatever its outcome.
                                AuthenticatorMessage authenticatorMessage = new AuthenticatorMessage(4, 2);
                                authenticatorMessage.setData(unRegMsg);
                                MyLog.debug(">> DRG TEE");
                                ifaaBaseInfo.getAuthenticator().process(authenticatorMessage, new AuthenticatorCallback() {
                                    @Override
                                    public void onStatus(int statusCode) {
                                        MyLog.debug("dereg onStatus: " + statusCode);
                                    }

                                    @Override
                                    public void onResult(AuthenticatorResponse authenticatorResponse) {
                                        MyLog.info(">> DRG FINISH : " + authenticatorResponse.getResult());
                                    }
                                });
                            }
                        }
                        // 保存ifaaToken
                        MyLog.debug("ifaaToken = " + ifaaToken);
                        // The token is saved before the success result is built; all failure paths
                        // return before reaching this call.
                        ifaaSharedPreferences.saveIfaaToken(ifaaToken);
                        // For example, an id of "abc" gives the payload {"id":"abc"} in the
                        // success result.
                        String id = ifaaResponse.getId();
                        Map<String, String> data = new HashMap<>();
                        data.put("id", id);
                        String dataJson = GsonUtil.getAllJson().toJson(data);
                        result = new EtasResult(IFAAErrorCodeEnum.SUCCESS, dataJson);
                    } else {
                        // Codes that are neither mapped above nor accepted by
                        // checkIfaaResponseCode fall back to SERVER_ERROR with the server's
                        // message.
                        MyLog.error("服务器错误 ： " + ifaaResponse.getMessage());
                        result = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR,
                                ifaaServerResponse.getIfaa().getMessage());
                    }
                }
            }
        }
        return result;
    }

    /************************
     *Authenticator 回调函数
     ************************/

    @Override
    public void onStatus(int status) {
        // Maps raw codes to statuses: 1 waiting for input, 2 inputting, 103 no match, 100 success,
        // 113 timeout.
        AuthStatusCode authStatusCode;
        MyLog.debug("注册 status : " + status);
        if (status == 1) {
            authStatusCode = AuthStatusCode.STATUS_WAITING_FOR_INPUT;
        } else if (status == 2) {
            authStatusCode = AuthStatusCode.STATUS_INPUTTING;
        } else if (status == 103) {
            authStatusCode = AuthStatusCode.STATUS_NO_MATCH;
        } else if (status == 100) {
            authStatusCode = AuthStatusCode.RESULT_SUCCESS;
        } else if (status == 113) {
            authStatusCode = AuthStatusCode.RESULT_TIMEOUT;
        } else {
            // Unknown codes are logged and dropped, so neither the callback nor the default UI
            // sees them.
            MyLog.error("未知状态码 ： " + status);
            return;
        }

        // The caller's callback is notified before the default UI is updated.
        ifaaAuthenticatorCallback.onStatus(authStatusCode);
        //**********注册指纹时处理UI*********
        //只有指纹认证和人脸认证时才需要自己处理UI界面否则属于透传，本类不处理UI
        if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
            // Fingerprint and face are the only types that get default UI updates; other auth
            // types reach the caller only through the callback above.
            if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, true);
            } else if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                // Passes this instance and the caller's callback to the face screen along with the
                // status.
                FaceAuthActivity.onStatus(true, this, null, ifaaBaseInfo, authStatusCode, ifaaAuthenticatorCallback);
            }
        }
    }

    @Override
    public void onResult(AuthenticatorResponse authenticatorResponse) {
        // Every branch of the chain below assigns errCode, so it is always set before use.
        IFAAErrorCodeEnum errCode ;
        EtasResult result = null;
        // Starts empty. The fail (103) and system block (129) branches set a message only when the
        // default UI is on, so otherwise the result carries "".
        String errMsg = "";
        MyLog.debug("注册 AUTH Result : " + authenticatorResponse.getResult());
        // Result codes map as 103 fail, 102 canceled, 129 system block, 113 timeout, 405 TEE
        // returned null; anything else is a TEE error. Result 100 also reaches the final else, but
        // the values set there are ignored below.
        if (authenticatorResponse.getResult() == 103) {
            AuthStatusCode authStatusCode = AuthStatusCode.RESULT_FAIL;
            errCode = IFAAErrorCodeEnum.STATUS_RESULT_AUTH_FAIL;
            //回调Authstatus
            ifaaAuthenticatorCallback.onStatus(authStatusCode);
            //处理默认界面UI部分
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, true);
                    errMsg = "系统指纹验证失败";
                } else if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                    FaceAuthActivity.onStatus(true, this, null, ifaaBaseInfo, authStatusCode, ifaaAuthenticatorCallback);
                    errMsg = "系统人脸验证失败";
                }
            }
        } else if (authenticatorResponse.getResult() == 102) {
            AuthStatusCode authStatusCode = AuthStatusCode.RESULT_CANCELED;
            errCode = IFAAErrorCodeEnum.STATUS_RESULT_CANCELED;
            errMsg = "认证操作已被取消";
            if (ifaaBaseInfo.getUsingDefaultAuthUI() && ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                // With the default fingerprint UI, a cancel caused by the fallback action is
                // reported as FALLBACK instead of CANCELED. The flag is cleared so the next cancel
                // is not misreported.
                if (FingerPrintAuthActivity.getIsfailback()) {
                    authStatusCode = AuthStatusCode.RESULT_FALLBACK;
                    errCode = IFAAErrorCodeEnum.STATUS_RESULT_FALLBACK;
                    FingerPrintAuthActivity.setIsfailback(false);
                    errMsg = "认证操作已被取消并跳转到其他操作";
                }
            }
            ifaaAuthenticatorCallback.onStatus(authStatusCode);
        } else if (authenticatorResponse.getResult() == 129) {
            AuthStatusCode authStatusCode = AuthStatusCode.RESULT_SYSTEMBLOCK;
            errCode = IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK;
            ifaaAuthenticatorCallback.onStatus(authStatusCode);
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, true);
                    errMsg = "连续多次校验失败，指纹校验被暂时锁定";
                } else if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                    errMsg = "连续多次校验失败，人脸校验被暂时锁定";
                    FaceAuthActivity.onStatus(true, this, null, ifaaBaseInfo, authStatusCode, ifaaAuthenticatorCallback);
                }
            }
        } else if (authenticatorResponse.getResult() == 113) {
            AuthStatusCode authStatusCode = AuthStatusCode.RESULT_TIMEOUT;
            errCode = IFAAErrorCodeEnum.STATUS_RESULT_TIMEOUT;
            ifaaAuthenticatorCallback.onStatus(authStatusCode);
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, true);
                }
            }
            errMsg = "认证超时";
        } else if(authenticatorResponse.getResult() == 405){
            MyLog.error("错误 ： RESULT_TEE_INVOKE_RETURN_NULL");
            errMsg = "TEE调用返回空";
            errCode = IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
        } else if (null != authenticatorResponse.getErrorMessage() && authenticatorResponse.getErrorMessage().contains("NOT_SUPPORT_ERROR_TYPE") && "Xiaomi".equalsIgnoreCase(Build.BRAND)) {
            errMsg = "错误 : 手机系统问题, 请升级系统版本";
            errCode = IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_ERROR;
        } else {
            errMsg = "错误 : TEE 认证失败. 错误信息为 " + authenticatorResponse.getErrorMessage();
            errCode = IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
        }
        // Any result other than 100 first sends the completed status. An error result is then
        // delivered only for fingerprint, PIN and gesture, so a face failure produces no onResult
        // call from this method.
        if (authenticatorResponse.getResult() != 100) {
            // 认证失败发送结束状态
            sendAuthStatusCodeComplete();
            if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT
                    || ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_PIN
                    || ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_GESTURE) {
                result = new EtasResult(errCode, errMsg);
            }
        } else {
            // 获取结果
            String responseData = authenticatorResponse.getData();
            MyLog.debug("responseData : " + responseData);
            // Encoded the same way as the auth data in regInit: default charset bytes, then
            // Base64.DEFAULT.
            String responseDataBase64 = Base64.encodeToString(responseData.getBytes(), Base64.DEFAULT);
            // Same envelope as regInit but with the action "response/register", and no IFAA
            // version is set on the inner object.
            IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
            ifaawsRequest.setAction("response/register");
            ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());
            Transaction transaction = new Transaction();
            transaction.setId(ifaaBaseInfo.getTransactionID());
            transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
            transaction.setType(ifaaBaseInfo.getTransactionType());
            ifaawsRequest.setTransaction(transaction);
            IfaaRequest ifaaRequest = new IfaaRequest();
            ifaaRequest.setAuthType(ifaaBaseInfo.getAuthType().getValue());
            ifaaRequest.setDeviceid(ifaaBaseInfo.getAuthenticator().getDeviceId());
            ifaaRequest.setUserid(ifaaBaseInfo.getUserID());
            ifaaRequest.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext()));
            ifaaRequest.setMessage(responseDataBase64);
            ifaawsRequest.setIfaa(ifaaRequest);
            String ifaaRequestData = ifaawsRequest.toJson();
            MyLog.info("注册响应 ifaaRequestData is : \n" + ifaaRequestData);
            // The JSON goes back through errMsg. The server's reply to this payload is what
            // regFinish expects.
            result = new EtasResult(IFAAErrorCodeEnum.SUCCESS, ifaaRequestData);
        }
        //错误信息返回
        if (result != null) {
            ifaaAuthenticatorCallback.onResult(result);
        }
    }

    /**
     * Called at the start of regFinish and after every non-100 authenticator result. The null
     * check lets it run before register has stored a callback.
     */
    public void sendAuthStatusCodeComplete(){
        MyLog.debug("sendAuthStatusCodeComplete");
        AuthStatusCode authStatusCode = AuthStatusCode.RESULT_COMPLETED;
        if (ifaaAuthenticatorCallback != null) {
            ifaaAuthenticatorCallback.onStatus(authStatusCode);
        }
        // UI handling is the same as in onStatus: only fingerprint and face get default UI
        // updates.
        if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
            if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, true);
            } else if (ifaaBaseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                FaceAuthActivity.onStatus(true, this, null, ifaaBaseInfo, authStatusCode, ifaaAuthenticatorCallback);
            }
        }
    }

    /**
     * Sends the message stored by register again, with this object as callback, so results arrive
     * through onStatus and onResult. It needs register to have reached the authenticator step, or
     * the data sent is null.
     */
    public void authAgain(){
        AuthenticatorMessage authenticatorMessage = new AuthenticatorMessage(2, 2);
        authenticatorMessage.setData(ifaaRegMessage);
        ifaaBaseInfo.getAuthenticator().process(authenticatorMessage, this);
    }

    /**
     * Returns false on any missing field, an empty password, an AuthenticatorException or an empty
     * handle. On success it stores the auth type and handle in the AuthInfoManager instance and
     * returns true.
     */
    public boolean setPassword(byte[] password, boolean isEnrolled) {
        Context context = ifaaBaseInfo.getContext();
        IFAAAuthTypeEnum authTypeEnum = ifaaBaseInfo.getAuthType();
        // The context, auth type, transaction type, user id and a password of at least one byte
        // are all needed to build the PwdHandleManager below.
        if (context == null
                || authTypeEnum == null
                || StringUtils.isEmpty(ifaaBaseInfo.getTransactionType())
                || StringUtils.isEmpty(ifaaBaseInfo.getUserID())
                || password == null
                || password.length < 1) {
            MyLog.error("Failed to set password, missing parameters.");
            return false;
        }
        PwdHandleManager pwdHandleManager = new PwdHandleManager(context, authTypeEnum.getValue(),
                ifaaBaseInfo.getTransactionType(), ifaaBaseInfo.getUserID());
        byte[] authInfo;
        try {
            // When isEnrolled is true the password is enrolled; otherwise a handle is computed
            // from it with the second argument false.
            if (isEnrolled) {
                authInfo = pwdHandleManager.enroll(password);
            } else {
                authInfo = pwdHandleManager.calPwdHandle(password, false);
            }
        } catch (AuthenticatorException e) {
            MyLog.error("Failed to set password, error: " + e.getMessage());
            return false;
        }
        // A null or zero-length handle counts as failure, so nothing is stored in the
        // AuthInfoManager.
        if (authInfo == null || authInfo.length < 1) {
            MyLog.error("Failed to set password, authInfo is null.");
            return false;
        }
        AuthInfoManager authInfoManager = AuthInfoManager.getInstance();
        // The type is set before the handle, and both come from this one call, so they always
        // describe the same password.
        authInfoManager.setCurrentAuthType(authTypeEnum.getValue());
        authInfoManager.setCurrentAuthInfo(authInfo);
        return true;
    }
}
