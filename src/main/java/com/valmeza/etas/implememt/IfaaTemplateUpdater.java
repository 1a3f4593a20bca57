/*
 * Sends a template-ID update request to the IFAA server and reports the outcome through an
 * IfaaTemplateUpdaterCallback. The constructor stores the base info, callback, message and HTTP
 * client. start() builds an IfaaServerRequest from these, turns it into JSON and passes it to
 * IfaaCommonUtils.ifaaClientExcute with this object as the IfaaHttpCallback. The reply arrives in
 * onCompeleted, which checks the HTTP status, parses the body and maps the IFAA result code to
 * either onOK or onError. The kpiBizServer timer is started in start() and ended in onCompeleted,
 * so each start() is expected to be followed by one completion.
 */
package com.valmeza.etas.implememt;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.valmeza.etas.callback.IfaaTemplateUpdaterCallback;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.model.json.Transaction;
import com.valmeza.etas.utils.IfaaClient;
import com.valmeza.etas.utils.IfaaClientImpl;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.KPI;
import com.valmeza.etas.utils.MyLog;

/**
 * 更新模板
 */
public class IfaaTemplateUpdater extends Thread implements IfaaHttpCallback {

    private String ifaaMessage = null;

    private IfaaClient ifaaClient = null;

    /**
     * Times the server round trip: it starts just before the request is sent and ends first thing
     * when the reply arrives, and its result is logged.
     */
    private KPI kpiBizServer = new KPI("kpiBizServer");

    private IfaaBaseInfo ifaaBaseInfo;
    private IfaaTemplateUpdaterCallback ifaaTemplateUpdaterCallback;

    public IfaaTemplateUpdater(IfaaBaseInfo ifaaBaseInfo, IfaaTemplateUpdaterCallback ifaaTemplateUpdaterCallback, String ifaaMessage, IfaaClient ifaaClient) {
        // Either null check returns before any field is set, so ifaaBaseInfo, the callback, the
        // message and ifaaClient all stay null.
        if (IfaaCommonUtils.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        if (IfaaCommonUtils.isNull(ifaaTemplateUpdaterCallback)) {
            MyLog.error("传入参数错误, ifaaTemplateUpdaterCallback == null");
            return;
        }

        this.ifaaBaseInfo = ifaaBaseInfo;
        this.ifaaTemplateUpdaterCallback = ifaaTemplateUpdaterCallback;
        this.ifaaMessage = ifaaMessage;


        // A null client falls back to the built-in IfaaClientImpl; a non-null one is used as
        // given.
        if (ifaaClient == null) {
            MyLog.debug("用 sdk 自带的 IfaaClientImpl");
            this.ifaaClient = new IfaaClientImpl();
        } else {
            MyLog.debug("用自定义的 IfaaClientImpl");
            this.ifaaClient = ifaaClient;
        }
    }

    /**
     * Overrides Thread.start without calling super.start, so no new thread is created here. The
     * request is built and dispatched on the calling thread, and synchronized stops concurrent
     * calls on the same instance from overlapping.
     */
    @Override
    synchronized public void start() {
        //生成更新请求字符串
        IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
        ifaawsRequest.setAction("request/addtemplateid");
        ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());

        Transaction transaction = new Transaction();
        transaction.setId(ifaaBaseInfo.getTransactionID());
        transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
        transaction.setType(ifaaBaseInfo.getTransactionType());
        ifaawsRequest.setTransaction(transaction);

        IfaaRequest ifaa = new IfaaRequest();
        ifaa.setUserid(ifaaBaseInfo.getUserID());
        // The app id comes from the application context rather than from the context that was
        // passed in.
        ifaa.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext().getApplicationContext()));
        ifaa.setMessage(ifaaMessage);
        ifaawsRequest.setIfaa(ifaa);

        String ifaaRequestData = ifaawsRequest.toJson();

        MyLog.debug("更新指位请求 ifaaRequestData is : \n" + ifaaRequestData);

        //发送更新请求
        IfaaRequestBaseInfo ifaaRequestBaseInfo = new IfaaRequestBaseInfo(ifaaRequestData, IfaaCommon.IFAAProcess.MUITLFINGERS_AUTH_SENDRESP);
        ifaaRequestBaseInfo.setUrl(ifaaBaseInfo.getUrl());
        kpiBizServer.start("指位更新请求 ");
        IfaaCommonUtils.ifaaClientExcute(ifaaClient, ifaaRequestBaseInfo, this);
    }

    /**
     * run only delegates to Thread.run; because start never calls super.start, this class never
     * invokes it.
     */
    @Override
    public void run() {
        super.run();
    }

    @Override
    public void onCompeleted(int status, String info, IfaaCommon.IFAAProcess ifaaProcess) {
        MyLog.info(kpiBizServer.end());

        MyLog.debug(ifaaProcess + " 服务器返回数据 ： " + info);
        MyLog.debug(ifaaProcess + " 服务器返回status ： " + status);


        // Only HTTP 200 leads to parsing; any other status is reported as NETWORK_ERROR with the
        // raw body as the message.
        if (status == 200) {
            if (info == null) {
                String errMsg = "返回数据 info 为空";
                MyLog.error(errMsg);
                ifaaTemplateUpdaterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                return;
            }

            // A null result from fromJson is treated as a malformed body and reported as
            // SERVER_ERROR with the body attached.
            IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(info);
            if (ifaaServerResponse == null) {
                String errMsg = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + info;
                MyLog.error(errMsg);
                ifaaTemplateUpdaterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                return;
            }

            if (ifaaProcess == IfaaCommon.IFAAProcess.MUITLFINGERS_AUTH_SENDRESP) {
                IfaaResponse ifaaResponse = ifaaServerResponse.getIfaa();
                if (ifaaResponse == null) {
                    String errMsg = "ifaaServerResponse.ifaa == null ";
                    MyLog.error(errMsg);
                    ifaaTemplateUpdaterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                    return;
                }
                MyLog.debug("ifaa.code = " + ifaaResponse.getCode());
                // The five known rejection codes are checked first, and each maps to its own error
                // enum, so none of them reaches the generic check below.
                if(ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()){//被风险策略禁用
                    String errMsg = "请联系管理员，IFAA 已被风险策略禁用";
                    MyLog.error(errMsg);
                    ifaaTemplateUpdaterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.POLICY_REJECTED, errMsg);
                    return;
                }else if(ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()){//用户被禁用
                    String errMsg = "联系管理员，此用户已经被IFAA禁用";
                    MyLog.error(errMsg);
                    ifaaTemplateUpdaterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.USER_REJECTED, errMsg);
                    return;
                }else if(ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()){//appid没有找到
                    String errMsg = "应用白名单中未设置.应用标识:" + IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext());
                    MyLog.error(errMsg);
                    ifaaTemplateUpdaterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, errMsg);
                    return;
                }else if(ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()){//设备型号不存在
                    String errMsg = "设备型号不存在";
                    MyLog.error(errMsg);
                    ifaaTemplateUpdaterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, errMsg);
                    return;
                }else if(ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()){//签名失败
                    String errMsg = "未获取到签名数据";
                    MyLog.error(errMsg);
                    ifaaTemplateUpdaterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, errMsg);
                    return;
                }

                // 正常处理服务器返回的 code 值
                if (Common.checkIfaaResponseCode(ifaaResponse.getCode())) {
                    MyLog.debug("指位更新操作 OK");
                    ifaaTemplateUpdaterCallback.onOK(ifaaServerResponse);
                } else {
                    MyLog.error("指位更新失败： " + ifaaResponse.getMessage());
                    ifaaTemplateUpdaterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, ifaaResponse.getMessage());
                }
            } else {
                String errMsg = "错误 ： 传入的 ifaaProcess 有误， ifaaProcess = " + ifaaProcess;
                MyLog.error(errMsg);
                ifaaTemplateUpdaterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR, errMsg);
            }
        } else {
            MyLog.error(ifaaProcess + " 错误，错误信息如下 ： \n" + info);
            ifaaTemplateUpdaterCallback.onError(IfaaCommon.IFAAErrorCodeEnum.NETWORK_ERROR, info);
        }
    }
}
