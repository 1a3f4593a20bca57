/*
 * Wraps registration, authentication and status checks behind a fixed user, transaction id and
 * transaction type, so a caller runs a three-step exchange: sAuthInit produces a request, the
 * server's reply goes to sAuth, and the server's final reply goes to sAuthFinish. sAuthInit picks
 * a status request, an authentication request or a registration request from the local status
 * check. sAuth and sAuthFinish route by the reply's action field. All three helpers share one
 * IfaaBaseInfo built in the constructor. Results from sAuthInit and sAuth pass through resetAppId,
 * which replaces the appid in successful request JSON with a fixed value.
 */
package com.valmeza.etas.biz;

import android.Manifest;
import android.content.Context;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.utils.GsonUtil;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.MyLog;

/**
 * Authenticator 的工具类，只用于指纹，刷脸，暂不支持手势
 * setTransactionID(), setUserID(), setTransactionType() 参数固定为：
 * setTransactionID()：sIFAA-Android
 * setUserID()：sIFAA-Android
 * setTransactionType()：sIFAA-Android
 */
public class EtasSimpleManager {

    /**
     * One base info shared by the register, authentication and status helpers, so settings made in
     * the constructor apply to all of them.
     */
    private IfaaBaseInfo ifaaBaseInfo;
    private EtasRegister etasRegister;
    private EtasAuthentication etasAuthentication;
    private EtasStatus etasStatus;


    /**
     *
     * @param context 上下文context
     * @param ifaaAuthType 身份识别类型，目前只用于指纹，刷脸
     * @param reasonTitle 指纹识别弹框的提示语
     * @param fallbackTitle 指纹识别弹框切换到密码提示语
     */
    public EtasSimpleManager(Context context, IfaaBaseInfo.IFAAAuthTypeEnum ifaaAuthType, String reasonTitle, String fallbackTitle){

        // Only the application context is kept, so a context passed in from an Activity is not
        // held by this object.
        ifaaBaseInfo = new IfaaBaseInfo(context.getApplicationContext());
        ifaaBaseInfo.setAuthType(ifaaAuthType);
        ifaaBaseInfo.usingDefaultAuthUI(reasonTitle, fallbackTitle);
        // User, transaction id and transaction type all get the same constant, so every request
        // from this manager uses one identity.
        ifaaBaseInfo.setUserID("sIFAA-Android");
        ifaaBaseInfo.setTransactionID("sIFAA-Android");
        ifaaBaseInfo.setTransactionType("sIFAA-Android");

        etasRegister = new EtasRegister(ifaaBaseInfo);
        etasAuthentication = new EtasAuthentication(ifaaBaseInfo);
        etasStatus = new EtasStatus(ifaaBaseInfo);
    }


    /**
     * Precondition checks run in order: IFAA support, enrolled biometrics, then camera permission
     * for face only. Each failure returns its error at once, before any request is built.
     */
    public EtasResult sAuthInit(){

        //检查终端是否支持IFAA
        boolean supportIFAA = ETASManager.isSupportIFAA(ifaaBaseInfo.getContext(), ifaaBaseInfo.getAuthType());
        if(!supportIFAA){
            String msg = "终端不支持 IFAA";
            MyLog.error(msg);
            return new EtasResult(IFAAErrorCodeEnum.STATUS_NOT_SUPPORT, msg);
        }

        if (!ifaaBaseInfo.getAuthenticator().hasEnrolled()) {
            // For an auth type other than fingerprint or face, errMsg stays null while the code is
            // still STATUS_NOT_ENROLLED.
            String errMsg = null;
            if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                errMsg = "此设备没有录入指纹，请录入指纹后继续，可引导用户跳转到指纹录入界面";
            } else if (ifaaBaseInfo.getAuthType() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                errMsg = "此设备没有录入人脸，请录入人脸后继续，可引导用户跳转到人脸录入界面";
            }
            MyLog.error(errMsg);
            return new EtasResult(IFAAErrorCodeEnum.STATUS_NOT_ENROLLED, errMsg);
        }


        if(IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FACE == ifaaBaseInfo.getAuthType()){

            if(!IfaaCommonUtils.checkPermission(ifaaBaseInfo.getContext().getApplicationContext(), Manifest.permission.CAMERA)){
                String msg = "尚未获得 android.permission.CAMERA 权限";
                MyLog.error(msg);
                return new EtasResult(IFAAErrorCodeEnum.PERMISSION_DENIED, msg);
            }

        }

        // 按本地状态决定：直接返回状态请求、发起认证或发起注册
        EtasResult etasResult = etasStatus.checkStatusInit();
        // SUCCESS returns the status check's own request, and STATUS_REGISTERED leads to an
        // authentication request. Every other code, error codes included, leads to a registration
        // request.
        int code = etasResult.getCode().getValue();

        if(IFAAErrorCodeEnum.SUCCESS.getValue() == code){
            return resetAppId(etasResult);
        }else if(IFAAErrorCodeEnum.STATUS_REGISTERED.getValue() == code){
            etasResult = etasAuthentication.authInit();
            return resetAppId(etasResult);
        }else {
            etasResult = etasRegister.regInit();
            return resetAppId(etasResult);
        }
    }


    /**
     * Routes the server reply by action: "request/register" goes to registration and
     * "request/auth" goes to authentication. Any other action is reported to the callback as
     * SERVER_ERROR. Results from both paths have their appid rewritten before the caller sees them.
     */
    public void sAuth(String ifaaMsg, final EtasAuthenticatorCallback callback) {

        MyLog.debug( " 服务器返回数据 ： " + ifaaMsg );

        if(ifaaMsg == null){
            String errMsg = "返回数据 ifaaMsg 为空";
            MyLog.error(errMsg);
            EtasResult etasResult = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
            callback.onResult(etasResult);
            return;
        }

        IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(ifaaMsg);

        if (ifaaServerResponse == null) {
            String errMsg = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + ifaaMsg;
            MyLog.error(errMsg);
            EtasResult etasResult = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
            callback.onResult(etasResult);
            return;
        }

        //处理服务器返回的同步数据
        if(!IfaaCommonUtils.isBlank(ifaaServerResponse.getSyncResponse())){
            // Sync data is applied before routing, using the token from the reply's ifaa section.
            etasStatus.checkSyncResponse(ifaaServerResponse.getSyncResponse(), ifaaServerResponse.getIfaa().getToken());
        }


        // Both wrapper callbacks pass statuses through unchanged. Their results go through
        // resetAppId, which changes only SUCCESS results whose message parses as a request with an
        // ifaa section.
        if("request/register".equals(ifaaServerResponse.getAction())){
            etasRegister.register(ifaaMsg, new EtasAuthenticatorCallback() {
                @Override
                public void onStatus(IfaaCommon.AuthStatusCode statusCode) {
                    callback.onStatus(statusCode);
                }

                @Override
                public void onResult(EtasResult etasResult) {
                    callback.onResult(resetAppId(etasResult));
                }
            });
        }else if("request/auth".equals(ifaaServerResponse.getAction())){
            etasAuthentication.auth(ifaaMsg, new EtasAuthenticatorCallback() {
                @Override
                public void onStatus(IfaaCommon.AuthStatusCode statusCode) {
                    callback.onStatus(statusCode);
                }

                @Override
                public void onResult(EtasResult etasResult) {
                    callback.onResult(resetAppId(etasResult));
                }
            });
        }else {
            String errMsg = "服务器返回数据 action 无法处理 ： " + ifaaServerResponse.getAction();
            MyLog.error(errMsg);
            callback.onResult(new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg));
        }
    }



    /**
     * Routes the final server reply by action: "response/register" goes to regFinish and
     * "response/auth" goes to authFinish. Any other action returns null, so callers must handle a
     * null result. Unlike sAuth, this method does not rewrite the appid.
     */
    public EtasResult sAuthFinish(String ifaaMsg){
        MyLog.debug(" 服务器返回数据 ： " + ifaaMsg );
        EtasResult etasResult = null;
        if(ifaaMsg == null){
            String errMsg = "返回数据 ifaaMsg 为空";
            MyLog.error(errMsg);
            etasResult = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
            return  etasResult;
        }
        IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(ifaaMsg);

        if (ifaaServerResponse == null) {
            String errMsg = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + ifaaMsg;
            MyLog.error(errMsg);
            etasResult = new EtasResult(IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
            return etasResult;
        }

        if("response/register".equals(ifaaServerResponse.getAction())){
            etasResult = etasRegister.regFinish(ifaaMsg);
        }else if("response/auth".equals(ifaaServerResponse.getAction())){
            etasResult = etasAuthentication.authFinish(ifaaMsg);
        }

        return etasResult;
    }


    /**
     * Parses a successful result's message as an IfaaServerRequest JSON and overwrites its appid with
     * a fixed value. Error results carry plain text and are returned as they are.
     */
    private EtasResult resetAppId(EtasResult etasResult){
        // Example: a SUCCESS result whose msg is request JSON with an ifaa section gets its appid
        // overwritten. A non-SUCCESS result, or JSON without ifaa, is returned untouched.
        String msg = etasResult.getMsg();
        IfaaServerRequest ifaaServerRequest = etasResult.getCode() == IfaaCommon.IFAAErrorCodeEnum.SUCCESS
                ? IfaaServerRequest.fromJson(msg) : null;
        if (ifaaServerRequest == null || ifaaServerRequest.getIfaa() == null) {
            return etasResult;
        }
        ifaaServerRequest.getIfaa().setAppid("com.esaninfo.simpleIFAA");
        String ifaaServerRequestJson = GsonUtil.getAllJson().toJson(ifaaServerRequest);
        // The same result object is changed in place and returned, so any other reference to it
        // also sees the rewritten message.
        etasResult.setMsg(ifaaServerRequestJson);

        return etasResult;
    }


}
