/*
 * Checks whether a user's account is registered for IFAA authentication, using a token stored in
 * shared preferences and, when none is stored, a server query. check() picks the path: a stored
 * token goes straight to checkLocalStatus, and a missing one makes checkServerStatus send a JSON
 * "request/cap" request through the IfaaClient, with this object as the HTTP callback.
 * onCompeleted parses the reply, turns server error codes into IfaaStatusCallback errors, and on
 * success hands the returned token to checkLocalStatus. checkLocalStatus asks the authenticator
 * about the token, reports onOK or onError, and saves or clears the stored token. The
 * ifaaServerResponse field carries the parsed reply from onCompeleted into checkLocalStatus.
 */
package com.valmeza.etas.implememt;

import android.util.Base64;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.valmeza.etas.callback.IfaaStatusCallback;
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
import com.zenletra.sdk.util.CommonUtils;

public class IfaaStatus implements IfaaHttpCallback {

    /**
     * Process tag attached to every request this class sends; onCompeleted rejects any reply
     * carrying a different tag as a client error.
     */
    private final static IfaaCommon.IFAAProcess ifaaProcess = IfaaCommon.IFAAProcess.CHECK_REG_STATUS;
    private IfaaBaseInfo ifaaBaseInfo = null; // 使用者传入的参数
    private IfaaStatusCallback ifaaStatusCallback = null; // 使用者传入的回调
    private IfaaRequestBaseInfo ifaaRequestBaseInfo = null;

    /**
     * Set in onCompeleted and read in checkLocalStatus; it stays null when check() takes the
     * local-only path, and checkLocalStatus then builds a substitute.
     */
    private IfaaServerResponse ifaaServerResponse = null;
    private IfaaClient ifaaClient = null;

    private IfaaSharedPreferences ifaaSharedPreferences = null;
    /**
     * Timer started just before the server request and ended first thing in onCompeleted, so the
     * logged value spans the network round trip.
     */
    private KPI kpiBizServer = new KPI("kpiBizServer");

    public IfaaStatus(IfaaBaseInfo ifaaBaseInfo, IfaaStatusCallback ifaaStatusCallback, IfaaClient ifaaClient) {
        // On either null argument the constructor logs and returns, leaving every field except
        // kpiBizServer and the process tag null.
        if (IfaaCommonUtils.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }

        if (IfaaCommonUtils.isNull(ifaaStatusCallback)) {
            MyLog.error("传入参数错误, ifaaStatusCallback == null");
            return;
        }
        // The preferences object built from the base info is where the token persists between
        // calls to check().
        ifaaSharedPreferences=new IfaaSharedPreferences(ifaaBaseInfo);

        this.ifaaBaseInfo = ifaaBaseInfo;
        this.ifaaStatusCallback = ifaaStatusCallback;
        // A null client is allowed and selects the SDK's IfaaClientImpl; any other client is used
        // as given.
        if (ifaaClient == null) {
            MyLog.debug("用 sdk 自带的 IfaaClientImpl");
            this.ifaaClient = new IfaaClientImpl();
        } else {
            MyLog.debug("用自定义的 IfaaClientImpl");
            this.ifaaClient = ifaaClient;
        }
    }


    public void check() {
        String ifaaToken = ifaaSharedPreferences.getIfaaToken();
        MyLog.info("ifaaToken = " + ifaaToken);

        // A stored token skips the network entirely; only when none is stored is the server asked
        // for one.
        if (ifaaToken == null) {
            checkServerStatus();
        } else {
            checkLocalStatus(ifaaToken);
        }
    }

    private void checkServerStatus() {
        IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
        //公共参数
        ifaawsRequest.setAction("request/cap");
        ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());

        IfaaRequest ifaa = new IfaaRequest();
        ifaa.setVersion(ifaaBaseInfo.getIfaaVersion());
        ifaa.setAuthType(ifaaBaseInfo.getAuthType().getValue());
        ifaa.setDeviceid(ifaaBaseInfo.getAuthenticator().getDeviceId());
        ifaa.setUserid(ifaaBaseInfo.getUserID());
        ifaa.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext()));
        // Auth data is read with a null second argument, then Base64 encoded with the DEFAULT
        // flag, which inserts line breaks into the output; getBytes uses the platform default
        // charset.
        String authData = AuthenticatorManager.getAuthData(ifaaBaseInfo.getContext(), null);
        String authDataBase64 = Base64.encodeToString(authData.getBytes(), Base64.DEFAULT);
        ifaa.setMessage(authDataBase64);
        ifaawsRequest.setIfaa(ifaa);

        Transaction transaction = new Transaction();
        transaction.setId(ifaaBaseInfo.getTransactionID());
        transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
        transaction.setType(ifaaBaseInfo.getTransactionType());
        ifaawsRequest.setTransaction(transaction);

        String ifaaRequestData = ifaawsRequest.toJson();
        MyLog.debug("查询状态 ifaaRequestData is : \n" + ifaaRequestData);
        // The request carries CHECK_REG_STATUS, so the reply reaching onCompeleted can be matched
        // to this process.
        ifaaRequestBaseInfo = new IfaaRequestBaseInfo(ifaaRequestData, ifaaProcess);
        ifaaRequestBaseInfo.setUrl(ifaaBaseInfo.getUrl());

        kpiBizServer.start("注册状态查询请求 ");
        // The server reply comes back through onCompeleted on this object, not as a return value.
        IfaaCommonUtils.ifaaClientExcute(ifaaClient, ifaaRequestBaseInfo, this);

    }


    @Override
    public void onCompeleted(int status, String info, IfaaCommon.IFAAProcess ifaaProcess) {
        MyLog.info(kpiBizServer.end());

        MyLog.debug(ifaaProcess + " 服务器返回数据 ： " + info);
        MyLog.debug(ifaaProcess + " 服务器返回status ： " + status);
        if (ifaaProcess == IfaaCommon.IFAAProcess.CHECK_REG_STATUS) { // 检查注册状态
            // Only HTTP 200 is parsed; any other status is reported as NETWORK_ERROR with the raw
            // info text.
            if (status == 200) {
                if (info == null) {
                    String errMsg = "返回数据 info 为空";
                    MyLog.error(errMsg);
                    ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                    return;
                }
                IfaaServerResponse response = IfaaServerResponse.fromJson(info);
                // Stored before the null check so that, on success, checkLocalStatus passes the
                // server's own response to onOK instead of building one.
                ifaaServerResponse = response;
                if (response == null) {
                    String errMsg = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + info;
                    MyLog.error(errMsg);
                    ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                    return;
                }

                IfaaResponse ifaaResponse = response.getIfaa();
                if (ifaaResponse == null) {
                    String errMsg = "ifaaServerResponse.ifaa == null ";
                    MyLog.error(errMsg);
                    ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                    return;
                }

                MyLog.debug("ifaa.code = " + ifaaResponse.getCode());
               // Five specific rejection codes are tested before the general success check, each
               // mapped to its own error enum with the server's message passed through unchanged.
               if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) { // policy被拒绝
                    String errMsg = ifaaResponse.getMessage();
                    MyLog.error(errMsg);
                    ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.POLICY_REJECTED, errMsg);
                    return;
                }else if(ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()){
                    String errMsg = ifaaResponse.getMessage();
                    MyLog.error(errMsg);
                    ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.USER_REJECTED, errMsg);
                    return;
                } else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()) {
                    String errMsg = ifaaResponse.getMessage();
                    MyLog.error(errMsg);
                    ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, errMsg);
                    return;
                } else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()) {
                    String errMsg = ifaaResponse.getMessage();
                    MyLog.error(errMsg);
                    ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, errMsg);
                    return;
                }else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()) {
                    String errMsg = ifaaResponse.getMessage();
                    MyLog.error(errMsg);
                    ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, errMsg);
                    return;
                }

                // Common.checkIfaaResponseCode decides success; even a successful code with a
                // blank token is treated as a server error.
                if (Common.checkIfaaResponseCode(ifaaResponse.getCode())) {
                    String token = ifaaResponse.getToken();
                    if (CommonUtils.isBlank(token)) {
                        String errMsg = "token 字段为空，参数异常";
                        MyLog.error(errMsg);
                        ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                        return;
                    } else {
                        //服务器已经注册 仍需要判断本地注册情况
                        MyLog.debug("账号服务器已经注册，注册的 TOKEN 为 ： " + token);
                        // A token from the server still has to be confirmed on this device, so the
                        // final result comes from checkLocalStatus.
                        checkLocalStatus(token);
                        return;
                    }
                }else {
                    String ifaaErrorMessage = ifaaResponse.getMessage();
                    MyLog.error("错误，错误信息为 ： " + ifaaErrorMessage);
                    // Token-not-found reports a fixed not-registered message and clears any stored
                    // token; every other failure reuses the server message under the same
                    // STATUS_NOT_REGISTERED code.
                    if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_TOKEN_NOT_FOUND.getValue()) {
                        ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, "您的设备尚未注册 :(");
                        ifaaSharedPreferences.saveIfaaToken(null);
                    } else {
                        ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, ifaaErrorMessage);
                    }

                }

            } else {
                MyLog.error(ifaaProcess + " 错误，错误信息如下 ： " + "\n" + info);
                ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.NETWORK_ERROR, info);
            }
        } else {
            // Reached only when a reply arrives tagged with a process other than CHECK_REG_STATUS.
            ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR, "错误 ： ifaaProcess != IFAAProcess.CHECK_REG_STATUS");
        }

    }


    /**
     * Shared by both paths: called directly from check() with the stored token, or from
     * onCompeleted with the server's token.
     */
    private void checkLocalStatus(String token) {
        int status;
        //根据token检查本地是否已经注册了指纹
        MyLog.debug("开始检查本地注册状态：token = " + token);
        status = ifaaBaseInfo.getAuthenticator().checkUserStatus(token);
        MyLog.debug("本地注册状态： status = " + status);
        String statusMsg = null;

        // Status mapping: -1 and 1 give STATUS_DELETED, 0 gives STATUS_NOT_REGISTERED, 2 saves the
        // token and calls onOK, and any other value gives CLIENT_ERROR.
        switch (status) {
            case -1:
                statusMsg = "本地指纹已经注册，但是注册的指纹模组数据已经被删除";
                MyLog.info(statusMsg);
                ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_DELETED, statusMsg);
                break;
            case 0:
                statusMsg = "本地指纹尚未注册";
                MyLog.info(statusMsg);
                ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, statusMsg);
                break;
            case 1:
                statusMsg = "本地指纹已经注册，但是注册的指纹模组数据已经被删除";
                MyLog.info(statusMsg);
                ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_DELETED, statusMsg);
                break;
            case 2:
                ifaaSharedPreferences.saveIfaaToken(token);
                MyLog.info("账号本地已经注册，注册的 TOKEN 为 ： " + token);
                // On the local-only path no server reply exists, so a response holding the success
                // code and the token is built, and onOK always receives the token.
                if (ifaaServerResponse == null) {
                    ifaaServerResponse = new IfaaServerResponse();
                    IfaaResponse ifaaResponse = new IfaaResponse();
                    ifaaResponse.setCode(Common.IFAA_RESPONSE_CODES.IFAA_ERR_SUCCESS.getValue());
                    ifaaResponse.setToken(token);
                    ifaaServerResponse.setIfaa(ifaaResponse);
                }
                ifaaStatusCallback.onOK(ifaaServerResponse);
                break;
            default:
                ifaaStatusCallback.onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR, "错误 ： 本地注册状态异常");
                break;
        }

        // The token is kept for statuses 2, 1 and -1 and cleared for everything else. For example,
        // status 0 clears it, so the next check() queries the server, while status -1 keeps it, so
        // the next check() repeats only the local check.
        if (!(status == 2 || status == 1 || status == -1)) {
            MyLog.info("清除本地保存的 token 信息, token = " + token);
            ifaaSharedPreferences.saveIfaaToken(null);
        }

    }
}
